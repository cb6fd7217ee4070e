/*
 * Shows a dialog where the user enters a sleep time and starts or stops SleepModeService from it.
 * show builds the dialog from a layout and then styles its two buttons and text field for the
 * chosen theme. It attaches click handlers that always stop the running service first. Set
 * restarts the service with the entered whole number as the "Time" extra when it is above zero;
 * otherwise it just cancels. Each path shows a toast and dismisses the dialog.
 */
package app.media.launch;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.service.SleepModeService;

public class SleepModeDialog
{
  /**
   * Overwritten on every show call; the click handlers read it when clicked, so they dismiss the
   * most recently created dialog.
   */
  private static AlertDialog dialog;
  
  public static void show(final Context context, boolean darkTheme)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(context.getString(R.string.sleepmode_message_Title));
    builder.setView(R.layout.dialog_sleepmode);
    dialog = builder.create();
    // The layout given by resource id is only inflated once the dialog is shown, so the
    // findViewById calls below need this first.
    dialog.show();
    Button setButton = dialog.findViewById(R.id.setButton);
    Button cancelButton = dialog.findViewById(R.id.cancelButton);
    final EditText closingTime = dialog.findViewById(R.id.closingTime);
    if ((setButton == null) || (cancelButton == null) || (closingTime == null)) {
      // If the layout lacks any of the three views, the dialog stays open with no styling or click
      // handlers.
      return;
    }
    int background;
    if (darkTheme) {
      background = R.drawable.buttonshape_dark;
    } else {
      background = R.drawable.buttonshape;
    }
    setButton.setBackground(ContextCompat.getDrawable(context, background));
    cancelButton.setBackground(ContextCompat.getDrawable(context, background));
    closingTime.setBackground(ContextCompat.getDrawable(context, background));
    setButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Stopping first means a new time replaces any running timer, and a zero or invalid entry
        // leaves sleep mode off.
        context.stopService(new Intent(context, SleepModeService.class));
        int time;
        try
        {
          time = Integer.parseInt(closingTime.getText().toString());
        }
        catch (Exception e)
        {
          e.printStackTrace();
          // Empty or non-numeric text, such as "abc", becomes 0 and takes the cancel path below;
          // "-5" parses but also cancels because it is not above 0.
          time = 0;
        }
        catch (Throwable t)
        {
          Toast.makeText(context, context.getString(R.string.sleepmode_message_Cancel), Toast.LENGTH_SHORT).show();
          dialog.dismiss();
          // Errors that are not Exceptions still show the cancel toast and close the dialog before
          // propagating.
          throw t;
        }
        String message;
        if (time > 0)
        {
          Intent intent = new Intent(context, SleepModeService.class);
          intent.putExtra("Time", time);
          MediaHelper.startServiceCompat(context, intent);
          // For input "30" the service gets Time 30, and the message is formatted with "30".
          message = context.getString(R.string.sleepmode_message_Ok, String.valueOf(time));
        }
        else
        {
          message = context.getString(R.string.sleepmode_message_Cancel);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
      }
    });
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Cancel stops any running service whether or not one was started from this dialog.
        context.stopService(new Intent(context, SleepModeService.class));
        Toast.makeText(context, context.getString(R.string.sleepmode_message_Cancel), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
      }
    });
  }
}
