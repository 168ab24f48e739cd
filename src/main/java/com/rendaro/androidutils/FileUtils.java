/*
 * File helpers for copying an asset or file, deleting or copying directory trees, zipping files
 * and checking file names. The copy and zip methods stream data in 2048-byte chunks. Their finally
 * blocks close streams even when reading fails. copyRecursively walks the tree and calls copyFile
 * for each plain file.
 */
package com.rendaro.androidutils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	public static void copyAsset( Context context, String assetPath, File targetFile ) throws IOException {

		AssetManager assetManager = context.getResources().getAssets();

		InputStream in = assetManager.open( assetPath );
		OutputStream out;
		// The asset stream is already open here, so it is closed before rethrowing if the target
		// cannot be opened.
		try {
			out = new FileOutputStream( targetFile );
		}
		catch ( IOException e ) {
			in.close();
			throw e;
		}

		try {

			byte[] buffer = new byte[2048];
			int read;

			try {

				// read returns -1 at end of stream; a 5000-byte asset is written as 2048, 2048 and
				// 904 bytes.
				while ( ( read = in.read( buffer ) ) != -1 ) {
				  out.write( buffer, 0, read );
				}
			}
			finally {

				in.close();
			}
		}
		finally {

			// The outer finally closes the target even when reading throws, so a failed copy can
			// leave a partial file.
			out.close();
		}
	}


	public static void deleteRecursively( File file ) throws FileNotFoundException {

        // Children are deleted before their directory, because a directory has to be empty before
        // delete() succeeds.
        if ( file.isDirectory() ) {
            File[] contents = file.listFiles();
            for (File f : contents) {
                deleteRecursively(f);
            }
        }

        // A failed delete is reported as FileNotFoundException carrying the path.
        if ( !file.delete() ) {

        	throw new FileNotFoundException( "Failed to delete file: " + file );
        }
    }


    public static void copyFile( File src, File dst ) throws IOException {

        if ( !dst.exists() ) {
            dst.createNewFile();
        }

        FileChannel inChannel = null, outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies from position 0 for the source's full current size in a single transfer.
            outChannel.transferFrom( inChannel, 0, inChannel.size() );
        }
        finally {
            if ( inChannel != null ) {
            	inChannel.close();
            }

            if ( outChannel != null ) {
            	outChannel.close();
            }
        }
    }


    /**
     * Zip several files.
     */
    public static void zipFiles( String directory, String[] files, String zipFile ) throws IOException {

    	BufferedInputStream origin = null;

    	FileOutputStream dest = new FileOutputStream( zipFile );
		ZipOutputStream out = new ZipOutputStream( new BufferedOutputStream( dest ) );

		byte data[] = new byte[2048];

		try {
			for ( int i=0; i<files.length; i++ ) {

				// Files are looked up under directory, but each entry is named by the bare file
				// name alone.
				FileInputStream fi = new FileInputStream( directory + "/" + files[i] );
				origin = new BufferedInputStream( fi, 2048 );
				ZipEntry entry = new ZipEntry( files[i] );
				// Starting a new entry closes the previous one inside the ZipOutputStream.
				out.putNextEntry( entry );
				int count;
				while ( ( count = origin.read( data, 0, 2048 ) ) != -1 ) {

					out.write( data, 0, count );
				}

				origin.close();
			}
		}
		finally {

			// A file left open by a failed read is closed here; closing twice does no harm.
			if ( origin != null ) {
				origin.close();
			}
			// Closing the zip stream finishes the archive and also closes the buffered and file
			// streams under it.
			out.close();
		}
    }


    /**
     * Check the validity of a file name.
     */
    public static boolean isValidFileName( String fileName ) {

    	// An empty name is rejected; a null name throws here.
    	if ( fileName.length() == 0 ) {

    		return false;
    	}
    	
    	// A name is invalid if it contains any one of these characters: "a:b.txt" gives false,
    	// "report.txt" gives true.
    	char[] invalid = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
    	
    	for ( int i = 0; i < invalid.length; i++ ) {
    		
    		if ( fileName.indexOf( invalid[i] ) >= 0 ) {
    			
    			return false;
    		}
    	}

    	return true;
    }


    /**
     * Copy all files in a directory (including sub-directories) to another directory.
     *
     * @param src    source path
     * @param dst    target path
     *
     * @throws       IOException
     */
    public static void copyRecursively( File src, File dst ) throws IOException {

        if ( src.isDirectory() ) {   // If src is a directory

            if ( !dst.exists() ) {  // If the destination directory doesn't exist

            	// mkdir makes a single level, which works because the recursion creates each
            	// parent before its children.
            	dst.mkdir();
            }

            String[] children = src.list();

            for ( int i = 0; i < children.length; i++ ) {

            	// Each child keeps its name under the destination, so the tree's structure is
            	// copied one level at a time.
            	copyRecursively( new File( src, children[i] ), new File( dst, children[i] ) );
            }
        }
        else {   // If src is a standard file

            copyFile( src, dst );
        }
    }
}
