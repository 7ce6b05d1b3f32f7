/*
 * Loads a native serial-port library and exposes its functions through the native instance
 * methods. When the class is initialized, it first tries the library by name on the Java library
 * path. If that fails, it removes copies extracted on earlier runs from /tmp, copies the .so file
 * stored beside this class into a new temp file, and loads that file by its absolute path. Search
 * lists matching names, delete removes one file after some checks, and Multipliefiledelete
 * combines the two for that cleanup. Every failure during the fallback is printed and swallowed,
 * never thrown.
 */
package ComPort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ComPortClass 
{
	public ComPortClass()    //constructor
	{
	}

	/**
	 * The initializer runs once, when the class is first initialized, before any native method can
	 * be called. loadLibrary maps the name to libComPortClassAPI.so on Linux and searches
	 * java.library.path; only an UnsatisfiedLinkError leads to the jar fallback.
	 */
	static 
	{
	try {
		System.out.println("[Acme Devices Co.] Going to load libComPortClassAPI.so from java libpath.");
	 	System.loadLibrary("ComPortClassAPI");
		}
		catch(UnsatisfiedLinkError e) 
	 	{
		System.out.println("[Acme Devices Co.] Unable to load libComPortClassAPI.so from java libpath.");
		System.out.println("[Acme Devices Co.] So going to load libComPortClassAPI.so from cashapi.jar file.");
			// The fallback prints its failures rather than rethrowing them, so class
			// initialization still completes; a native method called while no library is linked
			// then throws UnsatisfiedLinkError at the call.
			loadSOFromJar();
		} 

	}
    
    /**
     * Each binds to a function in whichever library was loaded above, and its return value comes
     * straight from native code.
     */
    public native int ConnectComPort(int portno);
    public native int DisConnectComPort();
    public native char ReadComPort();
		public native int WriteComPort(char data);
		public native int ClearTransmitBuffer();
		public native int ClearReceiveBuffer();
    
		/**
		 * The part before the first '.', libComPortClassAPI, is the prefix both for the cleanup in
		 * /tmp and for the temp file name, so each run's cleanup matches copies left by earlier
		 * runs.
		 */
		public static final String MEGAJNISOFILENAME = "libComPortClassAPI.so";

		private static void loadSOFromJar() {
		int bytesread;
		InputStream in =null;
		FileOutputStream out=null;
		try {
		File tmpfile = null;
		URL resource = null;

		 System.out.println("[Acme Devices Co.] Before Going to delete previous " + MEGAJNISOFILENAME + " from system temp directory.");
		 // The cleanup result is ignored, so a file that cannot be deleted does not stop
		 // extraction.
		 Multipliefiledelete("/tmp", MEGAJNISOFILENAME.substring(0, MEGAJNISOFILENAME.indexOf('.')));
		 System.out.println("[Acme Devices Co.] After delete previous " + MEGAJNISOFILENAME + " from system temp directory.");

		 System.out.println("[Acme Devices Co.] Before Load " + MEGAJNISOFILENAME + " from cashapi jar.");
		 try {
			// A relative name is looked up in the ComPort package on the class path, next to this
			// class file.
			resource = ComPortClass.class.getResource(MEGAJNISOFILENAME);
		 }catch (NullPointerException e) {
			System.out.println("[Acme Devices Co.] Get NullPointerException when create "+ "resource from cashapi jar.");
				return;
		 }

		 // getResource returns null when the file is absent; the call below then throws
		 // NullPointerException, which the outer Throwable handler catches.
		 try {
			 in = resource.openStream();
		 }catch (IOException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get IOException when create "+ "stream from cashapi jar.");
			 	return;
		 	}
		 System.out.println("[Acme Devices Co.] After Load " + MEGAJNISOFILENAME + " from cashapi jar.");

		 int filesize=0;
		 // The buffer is sized from available(), but never below 8192 bytes, as available() may
		 // report 0. The copy loop below reads it chunk by chunk until read returns -1.
		 filesize=in.available();
		 System.out.println("[Acme Devices Co.] " + MEGAJNISOFILENAME + " file size = " + filesize + " bytes");

		 System.out.println("[Acme Devices Co.] Before Create temp " + MEGAJNISOFILENAME + " ");
		 try {
		 // createTempFile makes a new, uniquely named file in the default temp directory, such as
		 // libComPortClassAPI123.so, so it never reuses an existing file.
		 tmpfile = File.createTempFile(MEGAJNISOFILENAME.substring(0, MEGAJNISOFILENAME.indexOf('.')), ".so");
		 }catch (IllegalArgumentException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get IllegalArgumentException to create temp " + MEGAJNISOFILENAME + " ");
			 return;
		 	}
		 catch (IOException e) 
		 	{
			 System.out.println("[Acme Devices Co.] Get IOException to create temp " + MEGAJNISOFILENAME + " ");
			 return;
		 	}
		 catch(SecurityException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get SecurityException to create temp " + MEGAJNISOFILENAME + " ");
			 return;
		 	}
		 System.out.println("[Acme Devices Co.] After Create temp " + MEGAJNISOFILENAME + " ");

		 System.out.println("[Acme Devices Co.] Before create stream from original " + MEGAJNISOFILENAME + " ");
		 try {
			 out = new FileOutputStream(tmpfile); 
		 }catch(FileNotFoundException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get FileNotFoundException to create stream from cashapi.jar. ");
			 return;
		 	}catch(SecurityException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get SecurityException to create stream from cashapi.jar. ");
			 return;
		 	}
		 System.out.println("[Acme Devices Co.] After create stream from original "+  MEGAJNISOFILENAME + " ");

		 byte[] filedata = new byte[Math.max(filesize, 8192)];

		 System.out.println("[Acme Devices Co.] Before create copy original " + MEGAJNISOFILENAME + " to temp "+  MEGAJNISOFILENAME + " .");
		 // A read may fill only part of the buffer, so each pass writes just bytesread bytes. For
		 // example, if available() returned 0, the buffer holds 8192 bytes and a 20000-byte
		 // library is copied in passes of up to 8192 bytes until read returns -1.
		 bytesread = in.read(filedata);
		 while(bytesread != -1)
		 {
			 try{
				 out.write(filedata,0,bytesread);

			 }catch(java.io.IOException e)
			 	{
				 System.out.println("[Acme Devices Co.] Get IOException when " + "write stream "+ MEGAJNISOFILENAME + " to temp " + MEGAJNISOFILENAME +" .");
				 return;
			 	}
				 bytesread = in.read(filedata);
		 }
		 System.out.println("[Acme Devices Co.] After create copy original " + MEGAJNISOFILENAME + " to temp "+  MEGAJNISOFILENAME + " .");

		 System.out.println("[Acme Devices Co.] Before Going to close all input output stream .");
		 try{
		 // The output is closed before System.load so that every byte is on disk when the loader
		 // opens the file.
		 out.close();
		 }catch(java.io.IOException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get IOException close all output stream .");
			 return;
		 	}

		 try{
		 in.close();
		 }catch(java.io.IOException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get IOException close all input stream .");
			 return;
		 	}
		 System.out.println("[Acme Devices Co.] After close all input output stream .");

		 System.out.println("[Acme Devices Co.] Before going to load temp " + MEGAJNISOFILENAME +" from system temp directory.");
		 try{
		 // Unlike loadLibrary, System.load needs an absolute path and does not search the library
		 // path.
		 System.load(tmpfile.getAbsolutePath());
		 }catch(SecurityException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get SecurityException load temp " + MEGAJNISOFILENAME +" from system temp directory.");
			 return;
		 	}
		 catch(UnsatisfiedLinkError e)
		 	{
			 System.out.println("[Acme Devices Co.] Get UnsatisfiedLinkError load temp " + MEGAJNISOFILENAME +" from system temp directory.");
			 return;
		 	}
		 catch(NullPointerException e)
		 	{
			 System.out.println("[Acme Devices Co.] Get NullPointerException load temp " + MEGAJNISOFILENAME +" from system temp directory.");
			 return;
		 	}
		 System.out.println("[Acme Devices Co.] After load temp " + MEGAJNISOFILENAME +" from system temp directory.");

		 System.out.println("[Acme Devices Co.] " + MEGAJNISOFILENAME + " load success .");
	 	}
		catch(Throwable t) 
	 	{
		 System.out.println("[Acme Devices Co.] " + MEGAJNISOFILENAME + " load failed! .");
			return;
		}
		finally
		{
		 // Runs on every exit, including the early returns, so a stream left open by a failed step
		 // still gets closed; errors from these closes are ignored.
		 try{ if(null != out) out.close(); }catch(java.io.IOException e) {}
		 try{ if(null != in) in.close(); }catch(java.io.IOException e) {}
		}
		return;
		}

	/**
	 * Deletes the entries in directorypath whose names start with prefix. It returns 1 only when
	 * at least one entry matched and every deletion succeeded. A missing or unreadable directory,
	 * no match, or any failed deletion gives 0; for example, two matches with one of them
	 * write-protected gives 0.
	 */
	public static int Multipliefiledelete(String directorypath, String prefix)
	{
		boolean result[];
		boolean overallresult=true;

		String[] filelist = Search(directorypath, prefix);
		if(null == filelist || 0 >= filelist.length) return 0;

		result = new boolean[filelist.length];

		for(int i=0;i<filelist.length;i++)
		{
			// Every match is attempted even after a failure, because the results are first
			// collected and only combined in the next loop.
			result[i] = delete(directorypath + "/" + filelist[i]);
		}
		for(int i=0;i<filelist.length;i++)
		{
			overallresult = true == overallresult && result[i] == true;
		}
		if(false == overallresult) return 0;
		return 1;
	}
	
	
	/**
	 * Returns false without deleting when the path does not exist, is not writable, or is a
	 * directory that has entries. A SecurityException from any of these checks is reported and
	 * also gives false; otherwise the result of File.delete is returned.
	 */
	public static boolean delete(String filepath) 
	{
		File f = new File(filepath);

		try {
		   if(false == f.exists()) 
		   {
		       System.out.println("[Delete()] no such file or directory: "+ filepath + " .");
		        return false;
		   }
		 }catch(SecurityException e)
		   {
    		   System.out.println("[Delete()] Get SecurityException when call java file class " + "exists() function.");
    		   return false;
		   }

		 try {
		   // Check if file can be deleted
		   if(false == f.canWrite())
		   {
		       System.out.println("[Delete()] write protected: " + filepath + " .");
		       return false;
		   }
		 }catch(SecurityException e)
		   {
    		   System.out.println("[Delete()] Get SecurityException when call java file class " + "canWrite() function.");
    		   return false;
		   }

		 try {
		       // Check if directory  is empty
		   if(true == f.isDirectory() && f.list().length > 0) 
		   {
		       System.out.println("[Delete()] directory not empty: " + filepath + " .");
		       return false;
		   }
		 
		 } catch(SecurityException e)
		   {
		       System.out.println("[Delete()] Get SecurityException when call java file class " + "isDirectory() function.");
		       return false;
		   }

		 try {
		     // Delete file
		 	   return f.delete();
			} catch(SecurityException e)
		   {
		       System.out.println("[Delete()] Get SecurityException when call java file class " + "delete() function.");
		       return false;
		   }
		}

	/**
	 * Returns the bare names, not full paths, of the entries directly in sourceDir whose names
	 * start with prefix, matched case-sensitively. File.list returns null when sourceDir is not a
	 * directory or cannot be read, so callers must check for null.
	 */
	public static String[] Search(final String sourceDir, final String prefix)
	{
		FilenameFilter filter = new FilenameFilter()
		{
  	  		public boolean accept(File dir, String name)
  	  		{
				return name.startsWith(prefix);
		   	}
		};
		
		return new File(sourceDir).list(filter);
	}
    
}
