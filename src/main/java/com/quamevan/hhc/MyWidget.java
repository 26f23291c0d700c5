/*
 * Shows modal Android dialogs (message boxes, text input, single-choice lists and a date picker)
 * for native C/C++ code and Lua scripts, and writes confirmed variable values back through
 * HhcNative.setVar. Each dialog kind has one Impl method that must run on the UI thread. The C/C++
 * entry points call it directly. The 4Lua and FromLua entry points post it to the current
 * activity's UI thread after resetting the shared result fields. Button listeners record the
 * outcome in mUserAction and mUserSelection. For Lua-started dialogs, the dismiss listeners then
 * pass those values to native code through setActionResult and setSelectResult; message boxes do
 * so only when they are modal.
 */
package com.quamevan.hhc;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyWidget {
	private static final String TAG = "MyWidget";
	
	public static final int REQUEST_WIDGETS_BASE 		=  0xFFFF;			
	/**
	 * Guards the date picker so that only the first of OK, Cancel or a repeated onDateSet is acted
	 * on: 0 means nothing has been handled yet, 1 means handled.
	 */
	private int mBtnSelected = 0;
	
	/**
	 * Outcome of the latest Lua-started dialog, shared by every dialog this singleton shows.
	 * mUserAction holds a DialogResult code and mUserSelection holds a zero-based list index or
	 * -1. Each Lua entry point resets them and the dismiss listeners read them, so a second Lua
	 * dialog opened before the first is dismissed overwrites them.
	 */
	private int mUserAction, mUserSelection;
	
    /**
     * Codes passed to setActionResult. WAITING is what gets reported when a dialog is dismissed
     * without pressing OK or Cancel, for example with the back key, because no click listener runs
     * then.
     */
    class DialogResult {
    	protected static final int OK 		=  0;
    	protected static final int CANCEL   =  1;
    	protected static final int RETURN   =  2;
    	protected static final int WAITING  = -1;
    }

    /**
     * messageBoxImpl receives these as ordinals. Only ACKNOWLEDGE adds a Cancel button; every
     * other type shows OK alone.
     */
    enum DialogType {
    	MESSAGE,
    	ACKNOWLEDGE,
    	ALERT,
    	HELP,
    	NO_BUTTON,
    }

    /**
     * setActionResult and setSelectResult deliver a Lua dialog's outcome to native code from the
     * dismiss listeners.
     */
    public native int initJniEnv();
    public native int setActionResult(int action);
    public native int setSelectResult(int selection);
	    
	private static MyWidget instance = null;

	/**
	 * Private, so the single instance comes only from getInstance or init, and initJniEnv runs
	 * once when it is created.
	 */
	private MyWidget() {
		initJniEnv();
    }

	public static MyWidget getInstance() {
		if (instance == null) {
			instance = new MyWidget();
		}
		return instance;
	}

	/**
	 * Creates the instance early so initJniEnv runs before any dialog is requested; later calls do
	 * nothing.
	 */
	public static void init() {
		if (instance == null) {
			instance = new MyWidget();
		}
	}

    /**
     * Opens a date picker preset from the variable's current value; a chosen date is written back
     * as year-month-day through userConfirmSetVar. Returns the dialog after it has been shown.
     */
    private DatePickerDialog datePickerBox(final int varId, final boolean isFromLua) {
    	mBtnSelected = 0;	// reset the result
    	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	// An empty or unparsable value opens the picker at today's date.
    	Date dt = new Date();
        try{
        	// java.util.Date months start at 0 (January is 0)
        	dt = dateFormat.parse( HhcNative.getVarValue(varId) );
        } catch(ParseException e) {
        	Log.e(TAG, e.toString());
        }
        
        DialogInterface.OnClickListener closeDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Marks the dialog as handled before cancelling, so an onDateSet that arrives
                // afterwards is ignored by the guard below.
                mBtnSelected = 1;
                if( isFromLua ) {
                	mUserAction = DialogResult.CANCEL;
                }
                dialog.cancel();
            }
        };

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
            	
            	// only handle the first date set, not one following a cancel
            	if( mBtnSelected == 0 ) {
	            	mBtnSelected = 1;
	            	if( isFromLua ) {
	            		mUserAction = DialogResult.OK;
	            	}
	                
	                // monthOfYear is 0-based, so 5 March 2024 arrives as (2024, 2, 5) and becomes
	                // "2024-3-5"; fields are not zero-padded.
	                String tmDate=(year)+"-"+(monthOfYear+1)+"-"+dayOfMonth;
	                userConfirmSetVar( varId, tmDate, isFromLua );
            	}
            }
        };

        // Date.getYear counts from 1900 and getMonth from 0, which matches the picker's 0-based
        // month, so a stored 2024-03-05 opens the picker at (2024, 2, 5).
        DatePickerDialog datePickerDialog = new DatePickerDialog(
        		HhcApp.getCurrentActivity(), dateSetListener, dt.getYear()+1900, dt.getMonth(), dt.getDate());
        
        // Passing the dialog itself as the OK listener uses DatePickerDialog's own click handling,
        // which reads the picker and calls dateSetListener.
        datePickerDialog.setButton( DialogInterface.BUTTON_POSITIVE, 
        		HhcApp.getInstance().getString( android.R.string.ok ), 
        		datePickerDialog );
        
        // Cancel goes to closeDialogListener, which records CANCEL for Lua and blocks later date
        // callbacks.
        datePickerDialog.setButton( DialogInterface.BUTTON_NEGATIVE, 
        		HhcApp.getInstance().getString( android.R.string.cancel ), 
        		closeDialogListener );
        
        // Reports the Lua result on every dismissal; after OK, the chosen value has already been
        // passed to userConfirmSetVar by the click handling.
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if( isFromLua ) {
	    			setActionResult(mUserAction);
	    		}
			}
		});
        datePickerDialog.show();
        return datePickerDialog;
    }
    	
    
    /**
     * Builds and shows a plain message dialog, where dialogType is a DialogType ordinal. The
     * result reaches native code only when the dialog was started from Lua and is modal, so a
     * modeless Lua message box reports nothing.
     */
    private void messageBoxImpl(final String message, int dialogType, final boolean isFromLua, final boolean isModal) {
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(HhcApp.getCurrentActivity());

        messageDialog.setMessage(message); 

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if( which == DialogInterface.BUTTON_POSITIVE) {
            		if( isFromLua ) {
            			mUserAction = DialogResult.OK;
            		}
            	}
            	else if( which == DialogInterface.BUTTON_NEGATIVE ) {
            		if( isFromLua ) {
            			mUserAction = DialogResult.CANCEL;
            		}
               }
            }
        };

    	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if( isFromLua && isModal ) {
	                setActionResult(mUserAction);		
				}	
			}
		};

        messageDialog.setPositiveButton(android.R.string.ok, clickListener);
        if( dialogType == DialogType.ACKNOWLEDGE.ordinal() ) {
        		messageDialog.setNegativeButton(android.R.string.cancel, clickListener);
        }       
		AlertDialog d = messageDialog.create();
		d.setOnDismissListener(dismissListener);
		d.show();
    }

    /**
     * Reports no result, since isFromLua is false.
     */
    public void messageBox(final String message, DialogType dialogType) {
    	// For C/C++
    	messageBoxImpl(message, dialogType.ordinal(), false, false);
    }
    public void messageBox4Lua(final String message, final int dialogType, final boolean isModal ) {
    	// Run from current activity   	
		HhcApp.getCurrentActivity().runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 // Resets the result inside the runnable, just before the dialog appears, so a
		    	 // dismissal without a button reports WAITING rather than the previous dialog's
		    	 // result.
		    	 mUserAction = DialogResult.WAITING;
		    		messageBoxImpl(message, dialogType, true, isModal);
		     }
		});
    }

    /**
     * Chooses the keyboard layout and accepted characters from the variable type; any type without
     * a case of its own gets plain text.
     */
    private void setInputType(EditText editText, MitVarType varType) {
    	switch( varType ) {
    	case DOUBLE:
    	case FLOAT:
    		// TYPE_CLASS_NUMBER|TYPE_NUMBER_FLAG_SIGNED|TYPE_NUMBER_VARIATION_NORMA|TYPE_NUMBER_FLAG_DECIMAL 
    		editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL); 
    		break;
    	case INTEGER:
    		// TYPE_CLASS_NUMBER|TYPE_NUMBER_FLAG_SIGNED: whole numbers only
    		editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED); 
    		break;
    	case UNSIGNED_INTEGER:
    		// TYPE_CLASS_NUMBER: no sign, no decimal point
    		editText.setInputType(InputType.TYPE_CLASS_NUMBER); 
    		break;
    	case DATE: 		
    		// TYPE_CLASS_DATETIME|TYPE_DATETIME_VARIATION_DATE	
    		editText.setInputType(InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE); 
    		break;
    	case ASCII:
    	case PACKED_ASCII: 		
    		editText.setInputType(InputType.TYPE_CLASS_TEXT);
    		break;
    	case PASSWORD: 		
    		editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		break;
    	default:
    		editText.setInputType(InputType.TYPE_CLASS_TEXT);
    		break;
    	}
    }
    
    
    /**
     * Sets the private mShowing flag declared in the direct superclass of the dialog's class,
     * using reflection. If the lookup or the write fails, the exception is only printed and the
     * dialog is left as it was.
     */
    private void setDialogShowing(DialogInterface dialog, boolean show) {
    	try {
    		Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
    		field.setAccessible(true);
    		// set true, the dialog cannot show and dismiss
    		field.set(dialog, show);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Caps the number of characters by type: 13 for floating point, the variable's byte size for
     * ASCII, and 10 for every other type. setFilters replaces any filters the layout gave the
     * field.
     */
    private void setInputFilter(EditText editText, MitVarType varType, int varSize) {
        switch(varType) {
        	case DOUBLE:
        	case FLOAT:
        		editText.setFilters(new InputFilter[] {
        			new InputFilter.LengthFilter(13)
        			});
        		break;
        	case ASCII: 		
        			editText.setFilters(new InputFilter[] {
        				new InputFilter.LengthFilter(varSize)
        			});
        			break;
        	case PACKED_ASCII: 		
    			// packed ASCII stores 4 characters in 3 bytes
    			editText.setFilters(new InputFilter[] {
    				new InputFilter.LengthFilter(varSize/3*4)
    			});
    			break;
        	default:
        		editText.setFilters(new InputFilter[] {
        			new InputFilter.LengthFilter(10)
        			});
        		break;
    	}
    }

	// always @UI thread
    public void inputBoxImpl(final String title, final String message, final int varId, String initialValue, final boolean isFromLua  ) {
    	// Builds an editor for one variable: the keyboard and length limit come from its type and
    	// size, the text starts at initialValue, and OK passes the raw text to userConfirmSetVar.
    	final View inputBox = View.inflate(HhcApp.getCurrentActivity(), R.layout.input_box, null);
    	final EditText editText = (EditText) inputBox.findViewById(R.id.edit_input_var);
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HhcApp.getCurrentActivity());

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        if( which == DialogInterface.BUTTON_POSITIVE ) {
		        	if( isFromLua ) {
		        		mUserAction = DialogResult.OK;
		        	}
		        	userConfirmSetVar( varId, editText.getText().toString(), isFromLua );
		        } else if( which == DialogInterface.BUTTON_NEGATIVE ) {
		        	if( isFromLua ) {
		        		mUserAction = DialogResult.CANCEL;
		        	}
		        }
		    }
		};
    	
    	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if( isFromLua ) {
	    			setActionResult(mUserAction);
	    		}	
			}
		};
    	
    	// The native type code is used directly as the MitVarType ordinal, so both sides must list
    	// the types in the same order.
    	MitVarType varType = MitVarType.values()[HhcNative.getVarType(varId)] ;
    	setInputType(editText, varType);
    	setInputFilter(editText, varType, HhcNative.getVarSize(varId));
        // Input type and filters are set before setText so the initial value already passes
        // through the length filter; for example, a 15-character value in a 10-character field
        // shows only its first 10. selectAll then lets the first keystroke replace the whole
        // value.
        editText.setText(initialValue);
        editText.selectAll();
        
        dialogBuilder.setTitle(title);
        if( message != null && message.length() > 0 ) {
        	dialogBuilder.setMessage(message);
        }
        dialogBuilder.setView(inputBox);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        
        // todo: how to modeless??
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnDismissListener(dismissListener);
        // Asks for the soft keyboard to appear as the dialog opens, so the value can be edited at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
    // For C/C++
    public void inputBox(String title, String message, int varId, String initialValue ) {
    	inputBoxImpl(title, message, varId, initialValue, false);
    }
    public void inputBox4Lua(final String title, final String message, final int varId, final   String initialValue ) {
    	// Run from current activity   	
		HhcApp.getCurrentActivity().runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 mUserAction = DialogResult.WAITING;
		    	 inputBoxImpl(title, message, varId, initialValue, true);
		     }
		});
    }
       
    
    // always @UI thread
    private void selectBoxImpl(final String title, final String[] list, final int defaultSelection, 
    		final boolean isBindToVar, final int varId, final boolean isFromLua) {
        // Shows a single-choice list with defaultSelection checked. The null item listener means
        // tapping an item only moves the check; the choice is read when OK is pressed.
        AlertDialog.Builder dialog = new AlertDialog.Builder(HhcApp.getCurrentActivity());
        dialog.setTitle(title);

        String[] values = list;
        dialog.setSingleChoiceItems(values, defaultSelection, null);
        
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if( which == DialogInterface.BUTTON_POSITIVE ) {
            		// getCheckedItemPosition gives the index of the checked row, for example 2 for
            		// the third entry.
            		ListView lw = ((AlertDialog) dialog).getListView();
            		int selected = lw.getCheckedItemPosition();
            		Object checkedItem = lw.getItemAtPosition(selected);
            		String enumStr = checkedItem.toString();
            		// Lua callers get the index, and a bound variable is written with that index
            		// as text, such as "2". C/C++ callers write the entry's text instead, so an
            		// enum variable receives its label.
            		if( isFromLua ) {
            			mUserAction = DialogResult.OK;
            			mUserSelection = selected;
            			if( isBindToVar ) {
            				userConfirmSetVar( varId, String.valueOf(selected), isFromLua );
            			}
            		} else {
            			userConfirmSetVar( varId, enumStr, isFromLua );
            		}
                } else if( which == DialogInterface.BUTTON_NEGATIVE ) {
                	if( isFromLua ) {
                		mUserAction = DialogResult.CANCEL;
                		mUserSelection = -1;
                	}
                }
               }
        };
        
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The selection is handed over before the action code; Cancel leaves -1 in
				// mUserSelection.
				if( isFromLua ) {
					setSelectResult(mUserSelection);		
	    			setActionResult(mUserAction);		
				}	
			}
		};
        
        dialog.setPositiveButton(android.R.string.ok, clickListener);
        dialog.setNegativeButton(android.R.string.cancel, clickListener);
        AlertDialog d = dialog.create();
        d.setOnDismissListener(dismissListener);
        d.show();
	}
    // for all varType=enum, no lua support
    public void selectBox(final String title, final int varId ) {
    	// Binds the list to an enum variable and preselects its current index; the chosen label is
    	// written on OK.
    	selectBoxImpl(title, HhcNative.getVarEnumStrings(varId), 
        		HhcNative.getVarEnumIndex(varId), true, varId, false);
    }
    // For Lua, display a string list.
    public void selectBox4Lua(final String title, final String[] list ) {
    	// Run from current activity   	
		HhcApp.getCurrentActivity().runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 mUserAction = DialogResult.WAITING;
		    	 mUserSelection = -1;
		    	 // Plain list for Lua: the first item is checked and nothing is bound, so only the
		    	 // index and the action are reported.
		    	 selectBoxImpl(title, list, 0, false, 0, true);
		     }
		});
    }
    
    // @UI thread, suit for enum, date, and string type
    private void setVarDialogImpl(String message, int varId, boolean isFromLua){
    	// Picks the editor from the variable's type: enum variables get a list titled with the
    	// variable's label, dates get the picker, and anything else gets a text box filled with
    	// the current value.
    	MitVarType varType = MitVarType.values()[HhcNative.getVarType(varId)];
    	switch( varType ) {
    		case ENUMERATED:
    			selectBoxImpl(HhcNative.getLabel(varId), HhcNative.getVarEnumStrings(varId), 
    	        		HhcNative.getVarEnumIndex(varId), true, varId, isFromLua);
    			break;
    		case DATE:	
    			datePickerBox( varId, isFromLua );
    			break;	
    		default:
    			// todo: arraytypes etc.
    			inputBoxImpl(HhcNative.getLabel(varId), message, varId, HhcNative.getVarValue(varId), isFromLua);
    			break;
    	}
    }
    
    // @C/C++, do not support lua function
    public void setVarDialog(String message, int varId){
    	setVarDialogImpl(message, varId, false);
    }  
    // @Lua
    public void setVarDialogFromLua(final String message, final int varId){
    	HhcApp.getCurrentActivity().runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 mUserAction = DialogResult.WAITING;
		    	 // Both result fields are reset because the dispatch may open a list, which also
		    	 // reports a selection.
		    	 mUserSelection = -1;
		    	 setVarDialogImpl(message, varId, true);
		     }
		});
    }  
    
    /**
     * Writes value to the variable. In online mode a C/C++-started change first asks for
     * confirmation and is written only on OK; Lua-started changes are written at once. A nonzero
     * return from setVar shows a short red error toast.
     */
    private void userConfirmSetVar(final int varId, final String value, boolean isFromLua){
    	if( HhcNative.isOnlineMode() && !isFromLua ) {
	        new AlertDialog.Builder(HhcApp.getCurrentActivity())
	        .setMessage(R.string.my_widget_send_to_xmtr)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	if( HhcNative.setVar(varId, value) != 0 )
	                	{
	                		Toast toast = Toast.makeText(HhcApp.getInstance(), R.string.my_widget_var_error, Toast.LENGTH_SHORT);
	                		// A text toast has no view of its own for apps targeting API 30+ (and under Robolectric).
	                		if (toast.getView() != null)
	            			toast.getView().setBackgroundColor(0xffff0000);  		// red background 
	            			toast.show();
	                	}
	                }
	        })
	        .setNegativeButton(android.R.string.cancel, null)
	        .show();
    	}
    	else {
    		if( HhcNative.setVar(varId, value) != 0 )
        	{
        		Toast toast = Toast.makeText(HhcApp.getInstance(), R.string.my_widget_var_error, Toast.LENGTH_SHORT);
        		if (toast.getView() != null)
    			toast.getView().setBackgroundColor(0xffff0000);  		// red background 
    			toast.show();
        	}
    	}
    }
}
