package net.galderex.wot.util;

import androidx.core.content.FileProvider;

/**
 * Serves replay files to other apps; declared in the manifest with its authority and paths.
 */
public class ReplayFileProvider extends FileProvider
{
}
