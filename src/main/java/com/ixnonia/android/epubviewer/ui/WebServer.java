/*
 * Serves video files from the temporary-video directory through a NanoHTTPD server bound to the
 * loopback address on port 8080. Any request whose extension does not map to a video MIME type, or
 * whose file is missing or fails to open, goes to NanoHTTPD's default handling.
 */
package com.ixnonia.android.epubviewer.ui;

import android.webkit.MimeTypeMap;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.MultipleKeyEncryption;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

public class WebServer extends NanoHTTPD
{
    private static final String TAG = WebServer.class.getSimpleName();

    public WebServer()
    {
        super(InetAddress.getLoopbackAddress().getHostAddress(), 8080);
    }

    @Override
    public Response serve(IHTTPSession session)
    {
    	String uri = session.getUri();
    	Log.d(TAG, uri);
    	String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
    	if (type != null && type.contains("video"))
    	{
    		File directory = MultipleKeyEncryption.getInstance().getDirectoryForTemporaryVideos();
    		
    		// Only the last path segment, with its leading slash, is kept, so "/a/b/clip.mp4"
    		// becomes "/clip.mp4" and is looked up directly inside the video directory.
    		int index = uri.lastIndexOf("/");
    		String path = uri.substring(index);
    		path = directory.getAbsolutePath() + path;
    		
    		File file = new File(path);

    		if (file.exists())
    		{
    			try
    			{
    				return new Response(Response.Status.OK, type, new FileInputStream(file));
    			}
    			catch (IOException e)
    			{
    				Log.e(TAG, e.getMessage(), e);
    			}
    		}		
    	}
    	
    	return super.serve(session);
    }
}
