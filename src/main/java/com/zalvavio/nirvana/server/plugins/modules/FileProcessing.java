/*
 * Serves files from a configured base directory in answer to HTTP plugin requests, with an
 * in-memory cache, optional gzip compression and URL rewriting of text content. createInstance
 * reads a Hashtable configuration, clamps or defaults its values and writes several back.
 * processFile then handles each request: it maps the path under the base directory and answers 304
 * or 404 where due. Otherwise it sends a cached copy, or reads the file through writeURLRewrite or
 * writeFile, both of which cache results below the size limit. Cache access goes through
 * synchronized helpers on a map keyed by absolute path, and manageCache evicts the entries stored
 * or served longest ago. setMount creates the parser used by the rewrite path; until it is called,
 * that parser is null.
 */
package com.zalvavio.nirvana.server.plugins.modules;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.nirvana.server.plugins.nHTTPInputStream;
import com.zalvavio.nirvana.server.plugins.nHTTPOutputStream;
import com.zalvavio.nirvana.server.plugins.nMimeTypes;
import com.zalvavio.nirvana.server.plugins.nPluginManager;
import com.zalvavio.nirvana.server.plugins.nURLRewriteHelper;
import com.zalvavio.nirvana.server.plugins.nURLRewriteParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.GZIPOutputStream;

public class FileProcessing
{
  
    /**
     * Directory prefix joined directly to request paths; while it is null, every request gets a
     * 404.
     */
    private String myBasePath = null; 
    private String defaultName = "index.html";
    private int bufferSize = 8192; //Buffer to use, essentially reflects size of data we write back to the client
                                   // in one go, the default is 8k   
    private String my404Page = null;
    /**
     * Keyed by absolute file path; reads and writes go through the synchronized findCache,
     * storeCache, deleteCache and manageCache.
     */
    private LinkedHashMap<String,FileCache> myCache = new LinkedHashMap<String,FileCache>();
    /**
     * Files strictly smaller than this many bytes (524288 by default) are cached; createInstance
     * also falls back to this value for an out-of-range setting.
     */
    private long sMyMaxCacheObjectSize = 1024*512; // 512kb 
    /**
     * Upper bound on cache entries, enforced by manageCache after each completed request.
     */
    private int sMyMaxCacheNumber = 100; 
    private nMimeTypes myMimeTypes = null;
    /**
     * Raw mount passed to the URL rewriter; setMount derives the parser name from it.
     */
    private String myMount = "/";
    private String myCacheControl = null;
    private boolean enableURLReWrite = false;
    private nURLRewriteParser myParser = null; 
    
    /**
     * Each recognised key overrides a default, and numeric settings that fail to parse are skipped
     * silently, leaving the default. The passed table is modified as well: out-of-range cache
     * settings, the clamped buffer size and a defaulted BasePath and DefaultName are written back,
     * so the caller sees the values in effect.
     */
    public static FileProcessing createInstance(Hashtable configuration)
    {
        boolean MymimeTypeSet = false; 
        FileProcessing myInstance = new FileProcessing();
        if(configuration.containsKey("FileNotFoundPage"))
        {
            String notFoundFile = configuration.get("FileNotFoundPage").toString(); 
            if(notFoundFile.trim().length() != 0)
            {
                myInstance.set404Page(notFoundFile); 
            }  
        } 
        if(configuration.containsKey("MimeType"))
        {
            String myMimeTypeFile = configuration.get("MimeType").toString(); 
            try
            {
                myInstance.setMimeTypes(new nMimeTypes(myMimeTypeFile)); 
                MymimeTypeSet = true; 
            }
            catch(IOException e){nPluginManager.logPluginException(e);}
        } 
        if(configuration.containsKey("CacheObjectSize"))
        {
            try
            {
                int myCacheableSize = Integer.parseInt(configuration.get("CacheObjectSize").toString()); 
                // Accepted range is 1 to 20 MB minus one byte; for example, 0 or 20971520 keeps
                // the 524288-byte default, and that default is written back.
                if(myCacheableSize <= 0 || myCacheableSize >= (1024*1024*20))
                {
                    myCacheableSize = (int) myInstance.sMyMaxCacheObjectSize; 
                    configuration.put("CacheObjectSize", ""+myInstance.sMyMaxCacheObjectSize);  
                }
                else 
                {
                    myInstance.setCacheObjectSize(myCacheableSize); 
                } 
            }catch(Exception e){} 
        } 
        if(configuration.containsKey("CachedObjects"))
        {
            try
            {
                int myCacheSize = Integer.parseInt(configuration.get("CachedObjects").toString());
                // Accepts 1 to 9999 entries; anything else keeps the default of 100 and writes it
                // back.
                if(myCacheSize <= 0 || myCacheSize >= 10000)
                {
                    myCacheSize = myInstance.sMyMaxCacheNumber; 
                    configuration.put("CachedObjects", ""+myInstance.sMyMaxCacheNumber); 
                }
                else 
                {
                    myInstance.setCacheSize(myCacheSize); 
                } 
            }catch(Exception e){} 
        } 
        
        if(configuration.containsKey("BufferSize"))
        {
            try
            {
                int myBufferSize = Integer.parseInt(configuration.get("BufferSize").toString());
                // Values under 100 or over 1 MB become 1024 rather than the 8192 default: 50 gives
                // 1024, while 100 is kept. Whatever results is written back.
                if(myBufferSize < 100 )
                {
                    myBufferSize = 1024; 
                }
                if(myBufferSize > (1024*1024)) 
                {
                    myBufferSize = 1024; 
                } 
                myInstance.setBufferSize(myBufferSize);
                configuration.put("BufferSize", ""+myBufferSize);   
            }catch(Exception e){} 
        }
        if(configuration.containsKey("SeparateAccessandErrorLogs"))
        {
            boolean mySeparate = Boolean.valueOf(configuration.get("SeparateAccessandErrorLogs").toString());
            // Changes a static flag on nPluginManager, so the effect reaches beyond this instance;
            // a false setting leaves the flag as it was.
            if(mySeparate == true)
            {
                nPluginManager.consolidateAccessErrorLogs = false; 
            }
        }
        myInstance.myCacheControl = null; 
        if(configuration.containsKey("Cache-Control"))
        {
           String cachecontrolsetting = configuration.get("Cache-Control").toString(); 
           if(cachecontrolsetting != null && cachecontrolsetting.trim().length() > 0)
           {
               myInstance.myCacheControl = cachecontrolsetting; 
           }
        }
        // When the key is present, only "true" (any case, surrounding spaces ignored) enables
        // rewriting and any other value disables it; an absent key enables it.
        if(configuration.containsKey("EnableURLRewrite"))
        {
           String urlRewrite =  configuration.get("EnableURLRewrite").toString(); 
           if(urlRewrite != null)
           {
               if(urlRewrite.trim().equalsIgnoreCase("true"))
               {
                   myInstance.enableURLReWrite = true; 
               }
               else 
               {
                   myInstance.enableURLReWrite = false; 
               }  
           }
        }
        else 
        {
            myInstance.enableURLReWrite = true; //default value here, defaults to true when not configured 
        }
        
        String myFileBase = "";
        if(configuration.containsKey("BasePath"))
        {
            myFileBase  = configuration.get("BasePath").toString();   
        }
        // A base path must be longer than one character after trimming. Otherwise an htdocs
        // directory under the plugin root is created if needed and used, and its absolute path is
        // stored back.
        if(myFileBase.trim().length() > 1 )
        {
            myInstance.setPath(myFileBase); 
        }
        else 
        {
            File myBase = new File(nPluginManager.getPluginRoot()+File.separator+"htdocs");
            if(fFile.exists(myBase) == false)
            {
                myBase.mkdirs();
            }
            myInstance.setPath(myBase.getAbsolutePath());
            configuration.put("BasePath", myBase.getAbsolutePath()); 
        }
        String myDefaultFile = ""; 
        if(configuration.containsKey("DefaultName"))
        {
            myDefaultFile  = configuration.get("DefaultName").toString();
        } 
        // An empty or one-character name is ignored, and the stored value becomes "index.html",
        // matching the field's default.
        if(myDefaultFile.trim().length() > 1 )
        {               
            String mydefaultFile = configuration.get("DefaultName").toString(); 
            if(mydefaultFile.trim().length() > 0)
            {
                myInstance.setDefaultName(mydefaultFile);
            }
        }
        else 
        {
           configuration.put("DefaultName", "index.html"); 
        }
        
        // Placed last, so a mime-type file that failed to load (already logged) still leaves a
        // default table in place.
        if(MymimeTypeSet == false)
        {
            myInstance.setMimeTypes(new nMimeTypes()); 
        }
        
        return myInstance;  
    }
    
    /**
     * Fills the caller's table with a description for each configuration key and returns that same
     * table.
     */
    public static Hashtable getConfigurationNames(Hashtable fillInHashtable)
    {
        fillInHashtable.put("BufferSize","Size of the internal buffer to use to send the data"); 
        fillInHashtable.put("BasePath","Path used to locate the files"); 
        fillInHashtable.put("DefaultName","If no file name is specified which file should be returned"); 
        fillInHashtable.put("FileNotFoundPage","name of the file to send when file can not be located");
        fillInHashtable.put("MimeType","Name of the file to load the mime type information from"); 
        fillInHashtable.put("CachedObjects","Number of objects to store in the cache"); 
        fillInHashtable.put("CacheObjectSize","Size in bytes that can be stored in the cache"); 
        fillInHashtable.put("Cache-Control","Specifies the cache control for the plugin"); 
        fillInHashtable.put("EnableURLRewrite","If the plugin will scan the source and rewrite the urls");
        return fillInHashtable;
    } 
    
    private FileProcessing()
    {
        
    }
    public void setPath(String aPath)
    {
        myBasePath = aPath; 
    }
    public void setDefaultName(String defaultName)
    {
        this.defaultName = defaultName; 
    }
    public void setBufferSize(int muchstuff)
    {
        bufferSize = muchstuff; 
    }
    public void set404Page(String the404)
    {
        my404Page = the404; 
    }
    public void setCacheSize(int aCacheSize)
    {
        sMyMaxCacheNumber = aCacheSize;  
    }
    public void setCacheObjectSize(int aMaxSize)
    {
        sMyMaxCacheObjectSize = aMaxSize; 
    }
    public void setMimeTypes(nMimeTypes aTypes)
    {
        this.myMimeTypes = aTypes; 
    }
    
    /**
     * Strips one leading and one trailing slash for the parser name: "/docs/" becomes "docs",
     * while "/" stays "/" because of the length checks.
     */
    public void setMount(String aMount)
    {
        myMount = aMount;  
        String tmp  = myMount; 
        if(tmp.startsWith("/") && tmp.length() > 1 )
        {
           tmp = tmp.substring(1);   
        }
        if(tmp.endsWith("/") && tmp.length() > 1 )
        {
            tmp = tmp.substring(0, tmp.length() -1 );     
        }
        myParser = nURLRewriteParser.createParser(tmp);
    }
    
    /**
     * Response headers are set before any body is written. onErrorTime true marks a call that is
     * already serving the not-found page, which stops further redirection; writeBody false sends
     * only the length header for an existing file. The early returns (no base path, "..", 304,
     * redirect to the not-found page) skip this call's final flush and cache trim.
     */
    public void processFile(String aFilename, nHTTPOutputStream output, nHTTPInputStream myInputStream, boolean onErrorTime, boolean writeBody) throws IOException
    {
        //first up, lets set a header on this one 
        if(myCacheControl != null)
        {
            output.setHeader("Cache-Control", myCacheControl);   
        } 
        output.setContentLength();   
        if (myBasePath == null)
        {
            output.setStatusCode(404);
            return;
        }
        
        String acceptencoding = myInputStream.getHeaderField("Accept-Encoding"); 
        boolean myGzipEnabled = false; 
        
        // Any Accept-Encoding value containing "gzip" in any letter case enables compression.
        if(acceptencoding != null && acceptencoding.toLowerCase().contains("gzip"))
        {
            myGzipEnabled = true; //they accept compression
        } 
        
        // Both slash kinds become the platform separator and are appended directly to the base
        // path, so the request path needs its own leading separator: base "/srv/www" plus
        // "/a.html" gives "/srv/www/a.html".
        aFilename = aFilename.replace('\\', '/');
        aFilename = aFilename.replace('/', File.separatorChar);
        String myFileBase = myBasePath + aFilename;
        //convert the caller parm to a filename object
        myFileBase = myFileBase.trim();
        // A ".." anywhere in the combined path, even inside a name such as "a..b", is answered
        // with 404, so no request can step above the base directory.
        if(myFileBase.indexOf("..") != -1)
        {
            output.setStatusCode(404);
            return;
        } 
        File aFile = new File(myFileBase);

        // For a directory, defaultName is appended to the path string exactly as it stands.
        if (aFile.isDirectory())
        {
            //we got a dir passed in, need to append the default filename
            myFileBase = myFileBase+defaultName;
            aFile = new File(myFileBase);
        }
        String mimeType = null;
        if (fFile.exists(aFile) == true)
        {
            //ok its there, read in the http headers first of all, then send the file. 
            if(myInputStream.getHeaderField("If-Modified-Since") != null)
            {
                Date aDate = myInputStream.getHeaderFieldDate("If-Modified-Since");
                if(aDate != null )
                {
                    //ok got a value back for it, compare the times 
                    if(aFile.lastModified() <= aDate.getTime())
                    {
                        output.setStatusCode(304);
                        try
                        {
                            output.flush();
                        }catch (IOException e) 
                        {
                        }  
                        return;  
                    }
                } 
            } 
            
            //lets look for a mime type 
            String extension = myFileBase;
            // Only the last four characters are examined. "/b.css" gives ".css", a dot index of 1
            // and extension "css"; "/x.js" gives "x.js" and "js". "/page.html" gives "html" with
            // no dot, so indexOf returns -1, dot becomes 0 and the whole "html" is used.
            extension = myFileBase.substring(myFileBase.length() -4);
            int dot = extension.indexOf(".") + 1; 
            if ( (dot != -1) && (dot != extension.length()) )
            {
                extension = extension.substring(dot);
                mimeType = myMimeTypes.get(extension);
                if(mimeType != null)
                {
                    output.setHeader("Content-Type", mimeType.toString()); 
                }
            } 
            output.setHeader("Last-Modified", new Date(aFile.lastModified())); 
            //==================================
            //we need to pick up the file from the cache first, then if we didnt find it in the cache we need to go from the file
            FileCache cacheObject = findCache(aFile); 
            if(cacheObject != null  )
            {
                //do a couple of other things prior to this, like check the size of the file 
                if(cacheObject.fileSize != aFile.length())
                {
                   //the file has changed size, this means we need to abandon the cache 
                    deleteCache(aFile.getAbsolutePath());
                    cacheObject = null; 
                } 
                else if(cacheObject.gzipped == true && myGzipEnabled == false)
                {
                    // a compressed copy cannot go to a client that does not accept gzip, so the
                    // file is read again (and cached uncompressed)
                    cacheObject = null; 
                }
            } 
            
            if(writeBody == true)
            {
                if(cacheObject != null)
                {
                    // The hit count and store time are refreshed so manageCache treats this entry
                    // as recent. An uncompressed entry is sent uncompressed even to a gzip-capable
                    // client.
                    cacheObject.count++;
                    cacheObject.storeTime =System.currentTimeMillis();
                        writeCachedObject(cacheObject, aFile, output); 
                }
                else
                {
                   if(mimeType != null)
                   {
                       // A mime type qualifies for URL rewriting when it contains "text" anywhere.
                       if(mimeType.toString().indexOf("text") != -1 && enableURLReWrite == true )
                       {
                           writeURLRewrite(aFile, output, myGzipEnabled);  
                       }
                       else 
                       {
                           //ok its not a mimetype that we can re-write 
                           writeFile(aFile, output, myGzipEnabled);
                       }
                   }
                   else 
                   {
                       //no known mime type, send the file as is
                       writeFile(aFile, output,myGzipEnabled);  
                   } 
                } 
            }
            else 
            {
                // With the body suppressed, only the on-disk length is reported.
                output.setHeader("Content-Length", ""+aFile.length()); 
            } 
        }
        else
        {
            
            //make sure we get out any other object
            FileCache cacheObject = findCache(aFile); 
            // A path that no longer exists loses any cache entry it had.
            if(cacheObject != null  )
            {
                deleteCache(aFile.getAbsolutePath());
            } 
            
            if (my404Page != null && onErrorTime == false)
            {
                //ok called has passed in here already with the 404 to ensure that we dont go down
                //endless loop in here, recall the plugin with a susequent call passing in just the 404 page
                processFile("/"+my404Page,output, myInputStream, true, writeBody);
                return;
            }
            output.setStatusCode(404);
            try
            {
                // Rendering failures are ignored because the 404 status is already set.
                StatusPageRenderer.addStatusPage(myInputStream, output); 
            }
            catch(Exception e)
            {
               
            } 
        }

        try
        {
            output.flush();
        }catch (IOException e) 
        {
        } 
        
        // Runs after the response, so an entry added by this request already counts toward the
        // limit.
        manageCache();   
    }
    
    /**
     * Catches its own IOExceptions, so processFile still goes on to flush and trim the cache
     * afterwards. Unlike writeFile it sets no status code. A rewritten body at or above the cache
     * limit is sent uncompressed.
     */
    private void writeURLRewrite(File aFile, nHTTPOutputStream output, boolean useGzip)
    {
        //ok all text based mime types let us rewrite all of the urls
        //the rewritten object is cached (and compressed if useGzip == true) when it is smaller
        //than the maximum cache object size, otherwise it is written straight out to the client
     
        FileInputStream input = null;
        try
        {
            // The whole file is read into memory whatever its size, because the rewriter takes one
            // complete byte array; the int cast bounds this by the maximum array length.
            byte[] myFileBuffer = new byte[(int) aFile.length()];
            input = fFile.openFileInputStream(aFile); 
            readFully(input, myFileBuffer);
            // lets close so we limit the file handle while we are rewriting the file
            input.close();
            input = null; 
            byte[] myRewritten = nURLRewriteHelper.rewriteURL(null, null, null, myMount, myFileBuffer, myParser); 
            //we have already read in the file, so we can check to see if we store it in the cache or not
            if(myRewritten.length < sMyMaxCacheObjectSize)
            {
                FileCache cache = null; 
                cache = new FileCache();
                cache.data = myRewritten;   
                cache.storeTime = System.currentTimeMillis();
                cache.modifiedTime = aFile.lastModified();
                cache.fileSize = aFile.length(); 
                if(useGzip == true)
                {
                   compressBuffer(cache); 
                }
                //store it in our cache object 
                storeCache(aFile.getAbsolutePath(), cache);
                writeCachedObject(cache, aFile, output);                 
            }
            else 
            {
                //ok its too big to put in the cache
                output.setHeader("Content-Length", ""+myRewritten.length); 
                
                //its greater than or equal to cache 
                output.write(myRewritten, 0, myRewritten.length);
            }                       
        }
        catch(IOException ex)
        {
            //we really need to do something here  
        }
        finally 
        { 
            try 
            { 
                if(input != null) 
                {
                    input.close();
                }
            } 
            catch (IOException e) 
            { 
            
            } 
        }      
    }
    
    /**
     * Content-Length is the stored length, which is the compressed size for a gzipped entry.
     * storeTime is refreshed so that served entries outlast idle ones in eviction. The loop body
     * runs once and writes the whole buffer.
     */
    protected void writeCachedObject(FileCache myCache, File aFile, nHTTPOutputStream output) throws IOException
    {
        output.setHeader("Content-Length", ""+myCache.data.length); 
        if(myCache.gzipped == true)
        {   
            output.setHeader("Content-Encoding", "gzip"); 
        }
        myCache.storeTime = System.currentTimeMillis();
     
        int writtenSoFar = 0; 
        while(writtenSoFar < myCache.data.length)
        {
            output.write(myCache.data ,0, myCache.data.length);
            writtenSoFar = myCache.data.length; 
        } 
    }
    
    
    /**
     * An entry whose recorded modification time differs from the file's current one is removed and
     * reported as a miss. A file that no longer exists reports 0 from lastModified, so its entry
     * misses as well.
     */
    private synchronized FileCache findCache(File aFile)
    {
       FileCache cache = myCache.get(aFile.getAbsolutePath()); 
       if(cache != null)
       {
           if(cache.modifiedTime != aFile.lastModified())
           {
               deleteCache(aFile.getAbsolutePath());
               cache = null; 
           } 
       }
       return cache; 
    }
    
    private synchronized void storeCache(String aName, FileCache object)
    {
        
        myCache.put(aName, object);
    }
    
    private synchronized void deleteCache(String aName)
    {
        myCache.remove(aName); 
    }
    
    /**
     * While the map holds more entries than the limit, one full pass finds the entry with the
     * smallest storeTime and removes it. Ties keep the earliest-inserted key, because the
     * comparison is strict. Each removal starts a fresh pass, so dropping n entries takes n scans.
     */
    private synchronized void manageCache()
    {
        while(myCache.size() > this.sMyMaxCacheNumber )
        {
            //ok, we cache too much, time to clean up the oldest 
            FileCache fileCache = null; 
            String toDelete = null;
            Iterator<String> iter = myCache.keySet().iterator();
            while(iter.hasNext())
            {
                String key = iter.next(); 
                FileCache myFileCache = myCache.get(key);  
                if(fileCache == null)
                {
                    fileCache = myFileCache; 
                    toDelete = key; 
                }  
                if(myFileCache.storeTime < fileCache.storeTime)
                {
                    fileCache = myFileCache; 
                    toDelete = key; 
                } 
            } 
            if(toDelete != null)
            {
                myCache.remove(toDelete); 
            }
        }
    }
    
    /**
     * Files below the cache limit are read whole, optionally compressed, cached and sent through
     * writeCachedObject. Larger files are streamed in bufferSize chunks without compression or
     * caching.
     */
    protected void writeFile(File file, nHTTPOutputStream output, boolean gzipIt) throws IOException
    {
        output.setStatusCode(200);
        
        if(file.length() < this.sMyMaxCacheObjectSize)
        {
            //its small enough to cache, so we need to read it in 
            //and store it in the cache, then we write out the cache  
            FileCache cache = null; 
            cache = new FileCache();
            cache.fileSize = file.length();
            cache.data = new byte[(int) cache.fileSize];   
            cache.storeTime = System.currentTimeMillis();
            cache.modifiedTime = file.lastModified();
            FileInputStream input = null;
            try
            {
                input  = fFile.openFileInputStream(file);   
                readFully(input, cache.data);
                if(gzipIt == true)
                {
                    compressBuffer(cache); 
                } 
                storeCache(file.getAbsolutePath(), cache);
                writeCachedObject(cache, file, output); 
            }
            finally
            {                
                if(input != null)
                {
                    input.close();  
                } 
            } 
        } 
        else 
        {   
            output.setHeader("Content-Length", ""+file.length()); 
            int sentSoFar = 0; 
            byte[] dataBuf = new byte[bufferSize];
            FileInputStream FileReader = null;
            FileReader = fFile.openFileInputStream(file); 
            try
            {
                // Flushes once before the chunk loop begins.
                output.flush();
                while(sentSoFar < file.length())
                {
                    // Each chunk holds at most bufferSize bytes; a file that shrinks during
                    // sending ends in an IOException rather than a short body.
                    int read = FileReader.read(dataBuf,0,bufferSize);
                    if(read == -1)
                    {
                        throw new IOException("Unexpected end of file");
                    }
                    output.write(dataBuf, 0, read);
                    sentSoFar = sentSoFar + read;
                } 
                output.flush();
            }
            catch (Throwable t)
            {
                // Non-IO failures are wrapped, keeping the original as the cause, so callers only
                // see IOException.
                if(t instanceof IOException)
                {
                    throw (IOException) t;
                }
                IOException ioe = new IOException(t.toString());
                ioe.initCause(t);
                throw ioe;
            }
            finally
            {                
                FileReader.close();
            }
        } 
    }
    
    public nMimeTypes getMimeTypes()
    {
        return myMimeTypes;  
    } 
   
    /**
     * One cached response body together with the file facts used to decide whether it is still
     * valid and when to evict it.
     */
    static class FileCache 
    {
        /**
         * The bytes actually sent: the file contents or rewritten text, or its gzip form.
         */
        byte[] data = null;
        /**
         * File length at caching time, which processFile compares with the current length;
         * compressBuffer sets it to the uncompressed buffer length.
         */
        long fileSize = 0;
        /**
         * Starts at 1 and rises with each cache hit in processFile.
         */
        int count = 1; 
        /**
         * Set when the entry is stored and again each time it is served; manageCache evicts the
         * smallest value first.
         */
        long storeTime; 
        /**
         * Compared with the file's lastModified by findCache; stays -1 until the entry is filled.
         */
        long modifiedTime = -1 ; 
        /**
         * Set once compressBuffer has replaced data; it triggers the Content-Encoding header and
         * makes clients without gzip bypass the entry.
         */
        boolean gzipped = false; 
    } 
    
    /**
     * Fills the whole buffer from input; a stream that ends first throws an IOException.
     */
    private static void readFully(FileInputStream input, byte[] buffer) throws IOException
    {
        int readin = 0;
        while(readin < buffer.length)
        {
            // read may return fewer bytes than asked for, so each call resumes at offset readin
            // with only the remaining length.
            int read = input.read(buffer, readin, buffer.length - readin);
            if(read == -1)
            {
                throw new IOException("Unexpected end of file");
            }
            readin += read;
        }
    }

    /**
     * finish writes the gzip trailer before toByteArray copies the bytes out. fileSize records the
     * uncompressed length, and then data is replaced by the compressed copy.
     */
    private void compressBuffer(FileCache data) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        GZIPOutputStream gzout = new GZIPOutputStream(baos);
        gzout.write(data.data);
        gzout.finish(); 
        gzout.flush();
        gzout.close();
        data.fileSize = data.data.length;  
        data.data = baos.toByteArray(); 
        data.gzipped = true; 
    }
}
