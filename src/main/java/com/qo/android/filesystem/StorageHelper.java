/*
 * The app's temp folder: a folder named by init's second argument in the app's cache folder. It
 * records the id of the process that uses it, so files that a process which died left there are
 * removed when the next process takes the folder over.
 */
package com.qo.android.filesystem;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class StorageHelper
{
   private static final String PID_FILE = "pid";

   private static File tempDir;

   public static void init(Context context, String name)
   {
      tempDir = new File(context.getCacheDir(), name);
      tempDir.mkdirs();
      String pid = readPid();
      if (pid != null && !pid.equals(Integer.toString(android.os.Process.myPid()))) {
         cleanup();
      }
   }

   public static File getTempDir()
   {
      return tempDir;
   }

   /** Writes this process's id into the folder. */
   public static void storePid()
   {
      try {
         FileWriter w = new FileWriter(new File(tempDir, PID_FILE));
         w.write(Integer.toString(android.os.Process.myPid()));
         w.close();
      } catch (IOException e) {
         // the folder then stays without an owner
      }
   }

   /** Deletes the files in the folder. */
   public static void cleanup()
   {
      File[] files = tempDir == null ? null : tempDir.listFiles();
      if (files != null) {
         for (File f : files) {
            f.delete();
         }
      }
   }

   private static String readPid()
   {
      try {
         BufferedReader r = new BufferedReader(new FileReader(new File(tempDir, PID_FILE)));
         String pid = r.readLine();
         r.close();
         return pid;
      } catch (IOException e) {
         return null;
      }
   }
}
