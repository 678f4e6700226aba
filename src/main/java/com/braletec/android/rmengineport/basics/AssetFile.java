/*
 * Gives the script engine access to the APK's assets, addressed by paths starting with
 * "/android_asset/" (15 characters, stripped before any AssetManager call). Static methods test
 * attributes, list directories through the native onFoundFile callback, and copy single assets or
 * whole trees to the file system; copyDir checks the native shoudAbort before each entry. An entry
 * counts as a file when AssetManager.open succeeds and as a directory otherwise. Instances come
 * only from openFileS and offer sequential reads, a position counter and seek, which is emulated
 * by reopening and skipping. File dates all come from the APK's modification time, which stays 0
 * until readApkTimestamp has run.
 */
package com.braletec.android.rmengineport.basics;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@ScriptExposed
public class AssetFile
{

    /**
     * Relative asset path, kept so that seek can reopen the asset for a backward move.
     */
    private String assetPath = null;
    private BufferedInputStream inputStream = null;
    /**
     * Taken from available() at open time; -1 if that call failed.
     */
    private long fileLength = 0;
    /**
     * Bytes consumed from the stream, advanced by read and seek, and reset to 0 when seek reopens
     * the stream.
     */
    private long filePosition = 0;
    private static long apkLastModified = 0;

    /**
     * Returns 0 on success, 9 when shoudAbort asks to stop, 1 when a directory entry cannot be
     * created, or the first nonzero code from a nested level. destPath must end with "/", because
     * names are appended to it directly.
     */
    private static int copyDirRecursive(String path, String destPath, int user_data, int task_id) throws IOException
    {
        int counter = 0;
        String path_to_list = "";
        String path_to_read = "";
        InputStream inputStream = null;
        FileOutputStream outputFile = null;
        int read_size = 0;
        String elements[] = null;
        int element_count = 0;
        int tempResult = 0;
        boolean copyResult = true;

        byte[] buffer = new byte[8 * 1024];

        try
        {
            elements = AppContext.assets.list(path);
            element_count = elements.length;

            // The asset root is listed as "", so its children need no "/" prefix.
            path_to_list = "".equals(path) ? "" : path + "/";
            while (counter < element_count)
            {
                tempResult = 0;

                path_to_read = path_to_list + elements[counter];

                // Abort is checked before each entry, so a cancel takes effect at most one file
                // late.
                if(shoudAbort(user_data, task_id)) {
                    return 9;
                }

                try
                {
                    inputStream = AppContext.assets.open(path_to_read);
                    // Any failure here marks the entry as a directory, including a failed write to
                    // a file that opened fine. In that case the partial file left behind makes
                    // mkdir fail, and the method returns 1.
                    outputFile = new FileOutputStream(destPath + elements[counter]);
                    copyResult = true;
                    while ((read_size = inputStream.read(buffer)) != -1)
                    {
                        outputFile.write(buffer, 0, read_size);
                    }
                }
                catch (Exception ex)
                {
                    copyResult = false;
                }
                finally
                {
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    if (outputFile != null)
                    {
                        try
                        {
                            outputFile.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    inputStream = null;
                    outputFile = null;

                }

                // Not a readable file: treat the entry as a directory
                if (!copyResult)
                {
                    File dest_file = new File(destPath + elements[counter]);

                    // mkdir fails on an existing directory, but isDirectory still passes, so
                    // copying into an existing tree works.
                    dest_file.mkdir();

                    if (dest_file.isDirectory())
                    {
                        tempResult = copyDirRecursive(path_to_read, destPath + elements[counter] + "/", user_data, task_id);
                        if (0 != tempResult)
                        {
                            return tempResult;
                        }
                    }
                    else
                    {
                        return 1;
                    }
                }
                counter++;
            }
        }
        finally
        {
            // The inner finally has already closed and cleared both streams, so this block only
            // matters when an exception escapes. An IOException from list reaches copyDir, which
            // turns it into 1.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception ex)
                {
				}
            }
            if (outputFile != null)
            {
                try
                {
                    outputFile.close();
                }
                catch (Exception ex)
                {
				}
					
            }
            inputStream = null;
            outputFile = null;
        }
        // Only the early returns carry other codes.
        return 0;
    }

    public static final void readApkTimestamp(ContextWrapper context){
    	// Sets the timestamp reported by getDates and listFiles; if the resource path is null, it
    	// stays 0.
    	String sourceDir = context.getPackageResourcePath();
    	
    	if (sourceDir != null) {
	    	File f = new File(sourceDir);
	    	apkLastModified = f.lastModified();
    	}
    }
    
    @ScriptExposed
    public static int copyDir(String path, String destPath, int user_data, int task_id)
    {
        String path_to_list = path;
        File path_destination;
        int copy_result = 1;

        path_destination = new File(destPath);
        path_destination.mkdirs();


        if (path_destination.isDirectory())
        {
            int pos_offset = 0;
            int prio = 0;
            String tempDestPath = destPath;
            // copyDirRecursive joins names to destPath without a separator, so the trailing "/" is
            // added here.
            if (!tempDestPath.endsWith("/")) {
            	tempDestPath = tempDestPath + "/";
            }
            if (path.startsWith("/android_asset/")) {
	            pos_offset = 15;
	
	            path_to_list = path.substring(pos_offset);
	            // The copy runs at maximum thread priority, and the previous priority is put back
	            // afterwards whatever the outcome.
	            prio = Thread.currentThread().getPriority();
	            try
	            {
	                // setting the new priority
	                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	            }
	            catch (Exception err)
	            {
				}
				
				try
				{
					copy_result = copyDirRecursive(path_to_list, tempDestPath, user_data, task_id);
				}
				catch (Exception err)
				{
					 copy_result = 1;
				}
				
				try
				{
				    // setting the old priority
				    Thread.currentThread().setPriority(prio);
				}
				catch (Exception err)
				{
				}
            }
        }
        return copy_result;
    }

    public native static boolean shoudAbort(int user_data, int task_id);
    public native static void onFoundFile(int user_data, int task_id, boolean isDirectory, String filename, long filesize, long lastmodifiedts);
    
    // returns 0 on success, 3 on read error, 4 if the path is not an asset
    @ScriptExposed
    public static final int copyFile(String in_path, String out_path)
    {
        File destinationFile = null;
        InputStream fileReader = null;
        FileOutputStream fileOutputStream = null;
        int error = 0;
        String assetPath = "";
        int pos = 0;
        String fileName = "";
        File parentFile = null;
        

        try
        {
            if (in_path.startsWith("/android_asset/")) {
                    assetPath = in_path.substring(15);
    
                    destinationFile = new File(out_path);
                    // When the target is a directory, the asset's base name is appended; for
                    // example, "/android_asset/img/a.png" copied into directory out becomes
                    // out/a.png.
                    if (destinationFile.isDirectory())
                    {
                        pos = assetPath.lastIndexOf('/');
                        fileName = assetPath;
                        if (pos != -1 && pos < assetPath.length())
                        {
                            fileName = assetPath.substring(pos + 1);
                        }
                        destinationFile = new File(destinationFile, fileName);
                    }
                    
                    // The asset is opened before the old file is deleted, so a missing asset
                    // returns 3 and leaves the existing destination untouched.
                    fileReader = AppContext.assets.open(assetPath);
                    
                    // Replace any existing destination file
                    destinationFile.delete();
                    parentFile = destinationFile.getParentFile();
                    if (parentFile != null)
                    {
                        parentFile.mkdirs();
                    }

                    destinationFile.createNewFile();

                    // Create a Writable file wrapper
                    fileOutputStream = new FileOutputStream(destinationFile);

                    // Copy the asset in chunks
                    byte[] data = new byte[1024 * 1];
                    int count = fileReader.read(data, 0, data.length);
                    while (count != -1)
                    {
                        fileOutputStream.write(data, 0, count);
    
                        count = fileReader.read(data, 0, data.length);
                    }
            }
            else
            {
                error = 4;
            }
        }
        catch (Exception err)
        {
            error = 3;// read error
        }
        finally
        {
            if (fileReader != null)
            {
                try
                {
                    fileReader.close();
                }
                catch (Exception ex)
                {
                }
            }
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (Exception ex)
                {
                }
            }
        }

        return error;
    }
    
    @ScriptExposed
    public static final int getAttributes(String path)
    {
        int flags = 0xFFFF;
        int pos_offset = 0;
        String path_to_list = path;

        if (path.equals("/android_asset"))
        {
            return 0x0003;
        }

        if (path.startsWith("/android_asset/")) {
    		pos_offset = 15;
    
            path_to_list = path.substring(pos_offset);
    
            int strlen = path_to_list.length();
    
            // A single trailing slash is stripped so that "a/b/" is looked up as "a/b". strlen is
            // kept in step because the split below compares against it.
            if(strlen > 1 && path_to_list.endsWith("/"))
            {
                //strip
                path_to_list = path_to_list.substring(0, strlen - 1);
                --strlen;
            }
    
            // "/android_asset/" itself strips to the empty path, the root.
            if(path_to_list.length() == 0) 
            {
                return 0x0003;
            }
    
            try
            {
                InputStream stream = AppContext.assets.open(path_to_list);
                try
                {
                    stream.close();
                }
                catch (IOException closeEx)
                {
                }
                flags = 0x0001;
            }
            catch (IOException ex)
            {
                // Not openable as a file: look for it as a directory in its parent listing
                String dir_name = path_to_list;
                String fn = "";
    
                // "a/b/c" splits into parent "a/b" and name "c". A name without "/" is looked up
                // in the root listing "".
                pos_offset = path_to_list.lastIndexOf('/');
                if (pos_offset != -1 && pos_offset < strlen)
                {
                    fn = path_to_list.substring(pos_offset + 1);
                    dir_name = path_to_list.substring(0, pos_offset);
                }
                else
                {
                    fn = path_to_list;
                    dir_name = "";
                }
                flags = 0xFFFF;
                try
                {
                    String[] files = AppContext.assets.list(dir_name);
    
                    if (Arrays.asList(files).contains(fn))
                    {
                        return 0x0003;
                    }
                }
                catch (IOException exc)
                {
                    flags = 0xFFFF;
                }
            }    
        }
        return flags;
    }
    
    @ScriptExposed
    public static long[] getDates(String path)
    {
        long[] dates = new long[3];
        
        dates[0] = apkLastModified;

        dates[1] = dates[0];

        dates [2] = dates[0];
        
        return dates;
    }
    
    @ScriptExposed
    public static final boolean listFiles(int user_data, int task_id, String path)
    {
        int pos_offset = 0;
        String path_to_list = path;
        String[] files = null;
        boolean retval = true;
        String dirPath = "";
        String entryName = "";
        boolean not_dir = false;
        long file_size;
        

        if (path.equals("/android_asset"))
        {
        	// the asset root itself
        	path = "/android_asset/";
        }

        if (path.startsWith("/android_asset/")) {
            
    		pos_offset = 15;
    		
            path_to_list = path.substring(pos_offset);

            try
            {

                if (path_to_list.endsWith("/"))
                {
                    dirPath = path_to_list.substring(0, path_to_list.length() - 1);
                }
                else
                {
                    dirPath = path_to_list;
                }

                files = AppContext.assets.list(dirPath);
            }
            catch (Exception ex)
            {
            	return false;
            }

            for (int i = 0; i < files.length; i++)
            {
                // Root children are opened by bare name; others are opened relative to the listed
                // directory.
                String final_path = dirPath.length() == 0 ? files[i] : dirPath + "/" + files[i];
                
            	entryName = files[i];
            	not_dir = true;
            	file_size = 0;
            	InputStream stream = null;
            	try
                {
                    stream = AppContext.assets.open(final_path);
                    not_dir = false;
                    try {
	            		file_size = stream.available();
	            	} catch (Exception e) {
	            	}
                    stream.close();
                    stream = null;
                }
                catch (IOException ex)
                {
                }
                finally
                {
                	if (stream != null)
                    {
                        try
                        {
                        	stream.close();
                        }
                        catch (IOException ex)
                        {
                        }
                    }
                }
                
                // Every entry gets the APK timestamp as its modification time.
                onFoundFile(user_data, task_id, not_dir, entryName, file_size, apkLastModified);
            }
        }
        else
        {
            retval = false;
        }

        return retval;

    }
    
    @ScriptExposed
    public final void closeFile()
    {
        // After closing, read returns -1 and seek returns false; an instance cannot be reopened
        // except by seek's own reopen, which needs a live stream.
        if(inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Exception e)
            {
            }
        inputStream = null;
        }
    }


    @ScriptExposed
    public final void destroy()
    {
        closeFile();
    }


    @ScriptExposed
    public final int getFileSize()
    {
        // Returns -1 when closed, when the length does not fit in an int, or when available()
        // failed at open (fileLength -1).
        if(inputStream != null && fileLength <= Integer.MAX_VALUE)
        {
            return (int)fileLength;
        }
        else
        {
            return -1;
        }
    }


    @ScriptExposed
    public final int read(byte[] bytes, int byte_count)
    {
        if(inputStream != null)
        {
            try
            {
                // Returns the bytes read, 0 at end of stream, and -1 when closed or on an I/O
                // error.
                int result = inputStream.read(bytes, 0, byte_count);

                if(result > -1)
                {
                    filePosition += result;
                    return result;
                }
                else
                {
                    return 0;
                }
            }
            catch (Exception e)
            {
            }
        }
        return -1;
    }


    @ScriptExposed
    public final boolean seek(int mode, int offset)
    {
        if(inputStream == null)
        {
            return false;
        }


        long skipped, targetPosition = 0;

        switch(mode)
        {
            case 1 : /* seek cur */
                targetPosition = filePosition + (long)offset;
                break;

            case 2 : /* seek end */
                targetPosition = fileLength + (long)offset;
                break;

            case 0 : /* seek set */
                targetPosition = offset;
                break;

            default :
                return false;
        }

        // Streams cannot move backward, so a backward seek reopens the asset and skips forward
        // from 0. For example, at position 100, seek(0, 40) reopens the asset and skips 40 bytes.
        if(targetPosition < filePosition)
        {
            try
            {
                inputStream.close();
                inputStream = new BufferedInputStream(AppContext.assets.open(assetPath, AssetManager.ACCESS_RANDOM));
                /*
                 * if we had a RandomAccessFile instead of BufferedInputStream
                 * we could have seek(targetPosition) instead of this
                 */
                filePosition = 0;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        long skipCount = targetPosition - filePosition;
        try
        {
            // Skipping stops once filePosition reaches fileLength, so a target past the end leaves
            // the position at the end and still returns true.
            while(skipCount > 0 && filePosition < fileLength)
            {
                skipped = inputStream.skip(skipCount);
                skipCount -= skipped;
                filePosition += skipped;
            }
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }


    @ScriptExposed
    public final int tell()
    {
        // -1 when closed or when the position no longer fits in an int.
        if(inputStream == null || filePosition > Integer.MAX_VALUE)
        {
            return -1;
        }
        else
        {
            return (int)filePosition;
        }
    }


    @ScriptExposed
    public static final AssetFile openFileS(String path)
    {
        InputStream inputStream;
        AssetFile openedFile = null;
        int pos_offset;
        String path_to_list;
        long total_size;

        if(!path.startsWith("/android_asset/"))
        {
            return null;
        }

        pos_offset = 15;

        path_to_list = path.substring(pos_offset);

        try
        {
            inputStream = AppContext.assets.open(path_to_list, AssetManager.ACCESS_RANDOM);
            total_size = -1;
            try
            {
                total_size = inputStream.available();
            }
            catch (IOException e)
            {
            }

            if(inputStream != null)
            {
                openedFile = new AssetFile();
                openedFile.inputStream = new BufferedInputStream(inputStream);
                openedFile.assetPath = path_to_list;
                openedFile.fileLength = total_size;
            }
        }
        catch (Exception e)
        {
        }
        return openedFile;
    }
}
