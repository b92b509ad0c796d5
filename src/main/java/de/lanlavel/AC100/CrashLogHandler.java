/*
 * Saves the stack trace of any uncaught exception to a timestamped text file, then passes the same
 * thread and throwable to the handler that was the default when this object was built. The log
 * directory is fixed once, in the constructor. It is an AC100 subfolder of the given base
 * directory, or the base directory itself when that subfolder cannot be made.
 */
package de.lanlavel.AC100;

import app.codec.FormatUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String logDir;
       
       public CrashLogHandler(File baseDir) {
          logDir = baseDir.getAbsolutePath() + "/AC100";
          
          File dir = new File(logDir);
          // test if directory exists
          if (! dir.exists()) {
             // test if we were able to create the directory
             try {
                // If mkdir returns false, the logs go straight into baseDir. A SecurityException
                // leaves logDir pointing at the subfolder.
                if (! dir.mkdir()) {
                   logDir = baseDir.getAbsolutePath();
                }
             }
             catch (SecurityException se) {
             }
          }
          
          // The crash is handed to whichever default handler is set at this moment, as the last
          // step of uncaughtException.
          defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
       }
       
       public void uncaughtException(Thread thread, Throwable throwable) {
              // get timestamp
              String ts = FormatUtil.nowTimestamp();
              
              // get call stack
              StringWriter stringWriter = new StringWriter();
              PrintWriter printWriter = new PrintWriter(stringWriter);
              throwable.printStackTrace(printWriter);
              String trace = stringWriter.toString();
              printWriter.close();
              
              // write string to file
              try {
                 // The file name is AC100stack_ plus the timestamp. If writing fails, both the
                 // write error and the original trace go to standard error instead.
                 FileWriter fileWriter = new FileWriter(logDir + "/AC100stack_" + ts + ".txt");
                 BufferedWriter writer = new BufferedWriter(fileWriter);      
                 writer.write(trace);
                 writer.flush();
                 writer.close();
              }
              catch (Exception e) {
           	     e.printStackTrace();
           	     throwable.printStackTrace();
              }
              
              
              // hand over to default handler
              defaultHandler.uncaughtException(thread, throwable);
            }
    }
