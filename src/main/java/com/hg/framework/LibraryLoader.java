/*
 * Copies native libraries from the APK's lib/<ABI>/ folder into the app's private "lib" directory
 * and loads the main one from there by absolute path. loadLibraries runs the extraction only while
 * the static flag is false, then calls System.load. The flag records the result of the last load,
 * so a failed call leads to extraction again on the next call. The extraction first empties the
 * directory, then copies gnustl_shared, ImmEmulatorJ and main out of one open ZipFile.
 */
package com.hg.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class for loading native libraries.
 */
public class LibraryLoader {

	// Whether the libraries were already unpacked and loaded.
    private static boolean unpackedLibraries = false;

	// ===========================================================
	// Private methods
	// ===========================================================

    private static void extractLibrary(Context context, String name, ZipFile apk, boolean required) throws IOException {
         
    	// For name "main" on an armeabi-v7a device this looks up lib/armeabi-v7a/libmain.so.
    	ZipEntry entry = apk.getEntry("lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(name));

        // With required true a missing entry just returns; with false the archive is closed and an
        // IOException is thrown, which the caller turns into a false result.
        if (entry == null) {
            if (required)
                return;
            else {
                apk.close();
                throw new IOException(name + " not found in APK");
            }
        } else {

            File libraryFile = getLibraryFile(context, name);

            Log.i("cocos2d-x", "Extract library file: " + libraryFile.getAbsolutePath());

            try {
                // createNewFile returns false when the file already exists, and the thrown
                // exception is handled by the catch below like a missing entry.
                if(!libraryFile.createNewFile())
                	throw new IOException();
                
            	InputStream in = null;
            	FileOutputStream out = null;
            	try
                {
                    in = apk.getInputStream(entry);
                    out = new FileOutputStream(libraryFile);

                    byte[] buffer = new byte[16 * 1024];
                    
                    // Copies in 16 KiB chunks and stops once read returns 0 or -1.
                    while(true) {
                    	int len = in.read(buffer);
                    	if(len > 0)
                    		out.write(buffer, 0, len);
                    	else
                    		break;
                    }
                }
                finally
                {
                    // The nested finally closes the output stream even when closing the input
                    // stream throws.
                    if(in != null)
                    	try {
                    		in.close();
                        }
                        finally
                        {
                            if(out != null)
                                out.close();
                        }
                }

                // Readable and executable for everyone so the loader can map the file; writable
                // for the owner only.
                libraryFile.setReadable(true, false);
                libraryFile.setExecutable(true, false);
                libraryFile.setWritable(true);
            }
            catch (IOException e)
            {
                // Copy failures follow the same required rule as a missing entry.
                if (required)
                    return;
                else
                {
                    apk.close();
                    throw new IOException(name + " not found in APK");
                }
            }
        }

    }


    private static boolean extractLibrary(Context context) {
    	
    	// Old files are deleted first and then the directory; failures here are only logged, and
    	// getLibraryFile's later getDir call recreates the directory.
    	File libDirectory = context.getDir("lib", 0);
    		
    	try {
    		File[] files = libDirectory.listFiles();

    		if(files != null) {
    			for(File file : files) {
    				file.delete();
    			}
    		}
    		
    		libDirectory.delete();
    	} catch (Exception exception) {
    		Log.e("cocos2d-x", "Failed to remove old libraries, ", exception);
    	}
    	
        try {
        	
            ApplicationInfo appInfo = context.getApplicationInfo();

            ZipFile apkZipFile = new ZipFile(new File(appInfo.sourceDir), ZipFile.OPEN_READ);

            // Extracted in this order with the same archive; ImmEmulatorJ is the only call passing
            // true.
            extractLibrary(context, "gnustl_shared", apkZipFile, false);
            extractLibrary(context, "ImmEmulatorJ", apkZipFile, true);
            extractLibrary(context, "main", apkZipFile, false);

            apkZipFile.close();
            
        }
        catch (IOException e)
        {
            // Any IOException from opening or extracting ends the whole extraction with false.
            Log.e("cocos2d-x", "Failed to extract native libraries", e);

            return false;
        }
    	
		return true;
	}

    
    /**
     * Gives both extraction and loading the same path, the private "lib" directory plus the
     * platform file name.
     */
    private static File getLibraryFile(Context context, String name) {

    	String fileName = System.mapLibraryName(name);
    	
    	File tmpDirectory = context.getDir("lib", 0);
    	
        File libraryFile = new File(tmpDirectory, fileName);

        return libraryFile;
    }
    
    // ===========================================================
    // Public methods
    // ===========================================================
   
	public static boolean loadLibraries(Context context, String mainLib) {

        	boolean success;
        	
        	File libFile = getLibraryFile(context, mainLib);
    		// Because of the short-circuit, extraction runs only when the flag is false.
    		if(!LibraryLoader.unpackedLibraries && !extractLibrary(context)) {
    			Log.e("cocos2d-x", "Failed to extract native libraries");
    			success = false;
    		} else {
    			
    			try {

    				// Loading by absolute path; an UnsatisfiedLinkError is logged and reported as
    				// false.
    				System.load(libFile.getAbsolutePath());
    				
    				success = true;
    					
    			} catch (UnsatisfiedLinkError e) {
    				
    				Log.e("cocos2d-x", "Could not load library", e);
    				success = false;
    			}
    		}

        	LibraryLoader.unpackedLibraries = success;
        	return success;
    }
	
}
