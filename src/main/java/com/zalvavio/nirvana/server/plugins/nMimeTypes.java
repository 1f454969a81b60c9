package com.zalvavio.nirvana.server.plugins;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A class that can be used to allow different types of file to be classified 
 * by their file extension to a Mime type. The mimetypes can be taken from a 
 * file if required.
 * 
 *
 */
public class nMimeTypes {
    private Hashtable myMimeTypes;

    /**
     * Instantiates an nMimeType object.
     */
    public nMimeTypes() {
        myMimeTypes = new Hashtable();
        loadDefault();
    }

    /**
     * Instantiates an nMimeType object and will load all of the file types
     * from the given file
     * 
     * @param fileName The name of the file to read details of the known file types from
     * @throws IOException Communication errors
     */
    public nMimeTypes(String fileName) throws IOException {
        myMimeTypes = new Hashtable();
        try {
            loadUserFile(fileName);
        } catch (Exception e) {
            loadDefault();
        }
    }

    /**
     * Loads a default list of Mime types
     * 
     */
    private void loadDefault() {
        myMimeTypes.put("xml", "application/xml");
        myMimeTypes.put("html", "text/html");
        myMimeTypes.put("htm", "text/html");
        myMimeTypes.put("txt", "text/plain");
        myMimeTypes.put("css", "text/css");
        myMimeTypes.put("jpg", "image/jpeg");
        myMimeTypes.put("jpeg", "image/jpeg");
        myMimeTypes.put("png", "image/png");
        myMimeTypes.put("doc", "application/msword");
        myMimeTypes.put("dll", "application/octet-stream");
        myMimeTypes.put("so", "application/octet-stream");
        myMimeTypes.put("class", "application/octet-stream");
        myMimeTypes.put("exe", "application/octet-stream");
        myMimeTypes.put("lzh", "application/octet-stream");
        myMimeTypes.put("lha", "application/octet-stream");
        myMimeTypes.put("dms", "application/octet-stream");
        myMimeTypes.put("bin", "application/octet-stream");
        myMimeTypes.put("oda", "application/oda");
        myMimeTypes.put("ogg", "application/ogg");
        myMimeTypes.put("pdf", "application/pdf");
        myMimeTypes.put("ps", "application/postscript");
        myMimeTypes.put("eps", "application/postscript");
        myMimeTypes.put("ai", "application/postscript");
        myMimeTypes.put("xls", "application/vnd.ms-excel");
        myMimeTypes.put("csv", "application/vnd.ms-excel");
        myMimeTypes.put("ppt", "application/vnd.ms-powerpoint");
        myMimeTypes.put("jnlp", "application/x-java-jnlp-file");
        myMimeTypes.put("jar", "application/java-archive");
        myMimeTypes.put("js", "application/x-javascript");
        myMimeTypes.put("cab", "application/x-cabinet-win32-x86");
        myMimeTypes.put("msi", "application/x-msi");
    }

    /**
     * Returns the Mime type for the given file extension.
     * 
     * @param extension The file extension of the file to return the file type
     * @return The Mime type for the given file extension
     */
    public String get(String extension) {
        Object o = myMimeTypes.get(extension.toLowerCase());
        if (o != null) {
            return o.toString();
        } else {
            return null;
        }
    }
    /**
     * This will read file types from a text file that has the following format.
     * <type> <extension1> <extension2>
     * 
     * @param fileName The name of the file to load Mime type data from
     * @throws IOException Communication errors
     */
    protected void loadUserFile(String fileName) throws IOException {



        try (FileReader fr = new FileReader(fileName);
                BufferedReader br = new BufferedReader(fr);
        ) {
            String line = br.readLine();
            while (line != null) {

                int ind = line.indexOf("\t");
                while (ind != -1) {
                    line = line.replace('\t', ' ');
                    ind = line.indexOf("\t");
                }

                line = line.trim();
                if (!line.startsWith("#") && (line.length() > 0)) {
                    StringTokenizer tokens = new StringTokenizer(line," ", false);
                    String key = tokens.nextElement().toString().trim();

                    while (tokens.hasMoreElements()) {
                        String value = tokens.nextElement().toString().trim();
                        if ((value.length() > 0) && (key.length() > 0)) {
                            myMimeTypes.put(value.toLowerCase(), key.toLowerCase());
                        }
                    }

                }
                line = br.readLine();
            }
            nPluginManager.logPluginMessage("Loaded " + myMimeTypes.size() + " mime type information from " + fileName);
        }
    }

}
