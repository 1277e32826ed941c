package com.ralrorel.mobile.domain.downloader;

/**
 * The app's file provider (authority: the package name + ".fileprovider"), through which shared
 * files are handed to other apps; its paths are in res/xml/file_paths.xml.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
