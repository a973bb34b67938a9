package net.galderex.wot.blitz.googleplayservices;

import net.galderex.wot.blitz.common.AnalyticsBridge;

/**
 * This class fakes {@link net.galderex.wot.blitz.common.AnalyticsBridge}.
 */
public class AnalyticsBridgeStub implements AnalyticsBridge
{
}
