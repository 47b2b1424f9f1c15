/*
 * Shows a yes/no confirmation using the app's generic dialog layout and forwards the button
 * presses to a ConfirmListener. Callers build it with a context and listener, call setLabels to
 * resolve the four string resources, then call show. Each call to show creates a fresh AlertDialog
 * and fills in the message text once that dialog is on screen.
 */
package com.c.a.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.common.lib.AppResources;

public class ConfirmDialog {
	
	private Context context;
	private ConfirmListener listener;
	private String title;
	private String positiveLabel;
	private String negativeLabel;
	private String message;
	/**
	 * Holds the most recently shown dialog. applyMessage reads its views, so it is only valid
	 * after show has created it.
	 */
	private Dialog dialog;
	private boolean showNegative;
	
	/**
	 * Instantiate new confirmation dialog with listener to listen to event.
	 */
	public ConfirmDialog(Context context, ConfirmListener listener){
		this.context = context;
		this.listener = listener;
		showNegative = true;
	}
	
	/**
	 * Called from the show listener, so the text view of the inflated layout is looked up only
	 * after the dialog is displayed.
	 */
	private void applyMessage(){
		TextView confirmMessage = dialog.findViewById(AppResources.ViewIds.genericDialogText);
		confirmMessage.setText(message);
	}
	
	/**
	 * Set different labels for the Confirm dialog
	 */
	public ConfirmDialog setLabels(int titleId, int messageId, int positiveButtonLabelId, int negativeButtonLabelId){
		this.title = context.getString(titleId);
		this.message = context.getString(messageId);
		this.positiveLabel = context.getString(positiveButtonLabelId);
		this.negativeLabel = context.getString(negativeButtonLabelId);
		return this;
	}
	
	/**
	 * Make the confirmation dialog visible.
	 */
	public void show(){
	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(this.title);
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    builder.setView(inflater.inflate(AppResources.LayoutIds.genericdialog, null));
	    
	    builder.setPositiveButton(this.positiveLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onPositive();
                dialog.dismiss();
            }
        });

	    if(showNegative){
		    builder.setNegativeButton(this.negativeLabel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                listener.onNegative();
	                dialog.dismiss();
	            }
	        });
	    }
	    
	    dialog = builder.create();
	    
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	        	applyMessage();
	        }
	    });
	    
	    dialog.show();
	}
	
	/**
	 * The listener associated with the dialog
	 */
	public interface ConfirmListener{
		void onPositive();
		void onNegative();
	}

}
