/*
 * A styled dialog with a title, a message or a caller-supplied content view, and one or two
 * buttons. The constructors only store the title, message, view, listeners, button labels, width
 * mode and mbType. onCreate then inflates R.layout.view_dialog, sets the width, swaps in the
 * content view, hides the second button for MB_OK and wires the click listeners. Because the
 * widgets are looked up only in onCreate, setMsgAlign works only after the dialog has been
 * created.
 */
package com.obvotix.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotix.policingcollection.R;
import com.obvotix.utils.Utility;

public class XTDialog extends Dialog {
	/**
	 * Default title, kept by every constructor that takes no szTitle.
	 */
	private String szTitle = "提示";
	private View mvContent = null;

	public static final int MB_OK = 0;
	public static final int MB_OKCANCEL = 1;

	/**
	 * Stays -1 after the context-only constructor. onCreate hides Close only for MB_OK, so -1
	 * shows both buttons, as MB_OKCANCEL does.
	 */
	private int mbType = -1;

	private TextView txvdlgTitle;

	private LinearLayout lldlgContent;

	/**
	 * A caller-supplied listener replaces the default dismiss action on OK entirely, so it must
	 * dismiss the dialog itself if that is wanted.
	 */
	private View.OnClickListener btnok_onClicked;
	private View.OnClickListener btncancel_onClicked;
	private Context context;

	private String szMsg;
	private View viewsplit;
	private TextView txvdlg_content;
	private String szBtn1Content;
	private String szBtn2Content;
	private boolean isBigWidth;

	public XTDialog(Context context, String szTitle, View v,
			View.OnClickListener onClicked, boolean isCancelBtn) {
		this(context);
		this.szTitle = szTitle;
		mvContent = v;
		btnok_onClicked = onClicked;

		if (isCancelBtn) {
			mbType = MB_OKCANCEL;
		} else {
			mbType = MB_OK;
		}
	}
	
	public XTDialog(Context context, String szTitle, View v,
			View.OnClickListener onClicked, boolean isCancelBtn, String szBtn1Content, String szBtn2Content, boolean isBigWidth) {
		this(context);
		this.szTitle = szTitle;
		mvContent = v;
		btnok_onClicked = onClicked;
		this.szBtn1Content = szBtn1Content;
		this.szBtn2Content = szBtn2Content;
		this.isBigWidth = isBigWidth;

		if (isCancelBtn) {
			mbType = MB_OKCANCEL;
		} else {
			mbType = MB_OK;
		}
	}

	public XTDialog(Context context) {
		// Every other constructor chains here, so the showdialog style and the context used for
		// width calculations are always set.
		super(context, R.style.showdialog);
		this.context = context;
	}

	public XTDialog(Context context, String msg) {
		this(context);
		this.szMsg = msg;
		mbType = MB_OK;
	}

	public XTDialog(Context context, String msg, View.OnClickListener onClicked) {
		this(context, msg);
		btnok_onClicked = onClicked;
		// Passing an OK listener through this constructor always gives two buttons.
		mbType = MB_OKCANCEL;
	}

	public XTDialog(Context context, String msg, View.OnClickListener onClicked,
			boolean isCancelBtn) {
		this(context, msg);
		btnok_onClicked = onClicked;
		if (isCancelBtn)
			mbType = MB_OKCANCEL;
		else
			mbType = MB_OK;
	}

	public XTDialog(Context context, String msg, View.OnClickListener onLeftClicked,
			View.OnClickListener onRightClicked) {
		// The left listener reaches OK through the three-argument constructor, which also sets
		// MB_OKCANCEL; the right listener runs on Close.
		this(context, msg, onLeftClicked);
		btncancel_onClicked = onRightClicked;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_dialog);

		Button btn_OK = (Button) findViewById(R.id.btn_OK);
		Button btn_Close = (Button) findViewById(R.id.btn_Close);
		txvdlgTitle = (TextView) findViewById(R.id.txvdlgTitle);
		txvdlgTitle.setText(szTitle);
		txvdlg_content = (TextView) findViewById(R.id.txvdlgContent);
		txvdlg_content.setText(szMsg);
		viewsplit = findViewById(R.id.viewsplit);
		
		LinearLayout llXFDialog = (LinearLayout) findViewById(R.id.llXTDialog);
		lldlgContent = (LinearLayout) findViewById(R.id.lldlgContent);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llXFDialog
				.getLayoutParams();
		if(isBigWidth){
			// Wide mode uses 90% of Utility.getScreenWidth, truncated by the int cast; for
			// example, 1080 becomes 972. Otherwise the width is 220 dip converted through
			// Utility.dip2px.
			params.width = (int) (Utility.getScreenWidth(context) * 0.9);
		}else {
			params.width = Utility.dip2px(context, 220);
		}
		llXFDialog.setLayoutParams(params);
		
		if (mvContent != null) {
			// A view can have only one parent, so a content view still held by a LinearLayout, for
			// example from an earlier showing, is detached before it is added here.
			if (mvContent.getParent() != null
					&& mvContent.getParent() instanceof LinearLayout) {
				LinearLayout llParent = (LinearLayout) mvContent.getParent();
				llParent.removeView(mvContent);
			}
			// Empties lldlgContent, so the supplied view becomes its only child.
			lldlgContent.removeAllViews();
			lldlgContent.addView(mvContent, 0);
		}

		// For MB_OK, both the Close button and the divider are hidden, leaving a single OK button.
		if (mbType == MB_OK) {
			btn_Close.setVisibility(View.GONE);
			viewsplit.setVisibility(View.GONE);
		}

		// The default listener only dismisses the dialog.
		if (btnok_onClicked == null)
			btnok_onClicked = btnOk_onClicked();

		// A null or empty label keeps the button text defined in the layout.
		if(szBtn1Content != null && !szBtn1Content.equals("")){
			btn_OK.setText(szBtn1Content);
		}
		if(szBtn2Content != null && !szBtn2Content.equals("")){
			btn_Close.setText(szBtn2Content);
		}
		
		btn_OK.setOnClickListener(btnok_onClicked);

		btn_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// The caller's cancel action runs first, then the dialog is always dismissed.
				if(btncancel_onClicked != null)
					btncancel_onClicked.onClick(view);
				
				dismiss();
			}
		});

	}

	/**
	 * Precondition: onCreate must already have run, because txvdlg_content is assigned there;
	 * nAlign is a Gravity value.
	 */
	public void setMsgAlign(int nAlign) {
		txvdlg_content.setGravity(nAlign);
	}

	private View.OnClickListener btnOk_onClicked() {

		return new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		};
	}
}
