/*
 * The viewer's menu actions that talk to the rest of the system: about and help dialogs, picking
 * a document to open, saving a copy of the open one and the app's store page.
 */
package com.qo.android.dialogs.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.qo.android.am.pdflib.app.Utils;
import com.qo.android.base.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExtMenuItemAction
{
   /** RenderScreen opens what this request returns. */
   private static final int REQUEST_EXPLORER_PICK = 1;

   private final Context ctx;

   public ExtMenuItemAction(Context ctx)
   {
      this.ctx = ctx;
   }

   /** The app's name and version. */
   public void processAbout()
   {
      String name = ctx.getString(ResourceHelper.getStringId("cer_app_name"));
      String version = Utils.replace(ctx, "cer_misc_version", "%1", Utils.getAppVersionName(ctx));
      showInfo(ResourceHelper.getStringId("cer_menu_about"), name + "\n" + version);
   }

   public void processHelp()
   {
      showInfo(ResourceHelper.getStringId("cer_menu_help"),
               ctx.getString(ResourceHelper.getStringId("cer_help_text")));
   }

   /** Asks for a PDF; the pick comes back to the activity's onActivityResult. */
   public void processOpen(Activity activity)
   {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("application/pdf");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      activity.startActivityForResult(intent, REQUEST_EXPLORER_PICK);
   }

   /** Copies the document at uri into the storage card folder under the name title. */
   public void processSave(Uri uri, String title)
   {
      try {
         InputStream is = ctx.getContentResolver().openInputStream(uri);
         OutputStream os = new FileOutputStream(new File(Utils.getSDCardPath(), title));
         byte[] chunk = new byte[16384];
         int n;
         while ((n = is.read(chunk)) != -1) {
            os.write(chunk, 0, n);
         }
         os.close();
         is.close();
      } catch (IOException e) {
         Utils.showAlertDlg(ctx, ResourceHelper.getStringId("cer_err_save"), false);
         return;
      }
      Toast toast = Toast.makeText(ctx, ResourceHelper.getStringId("cer_save_complete"), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
   }

   /** Opens the app's page in the store. */
   public void processUpdate()
   {
      ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                   Uri.parse("market://details?id=" + ctx.getPackageName())));
   }

   private void showInfo(int titleId, String msg)
   {
      new AlertDialog.Builder(ctx)
         .setIcon(ResourceHelper.getDrawableId("cer_ic_app"))
         .setTitle(titleId)
         .setMessage(msg)
         .setPositiveButton(ResourceHelper.getStringId("cer_misc_ok"), null)
         .show();
   }
}
