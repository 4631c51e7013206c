/*
 * One row of the in-app purchase list. It is either a product row with a name and a price button
 * or, when the editable attribute is set in XML, a coupon row with a text field. setData fills the
 * row from an InappItem, and setStatus maps its purchase state to the price button's text, enabled
 * state and selected state. Taps on the price button reach an InappActionListener as download,
 * purchase or coupon registration, chosen by the layout and the selected state.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.BaseApplication;
import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.InappItem;

import java.text.DecimalFormat;

/**
 * アプリ内アイテムのビュークラス<br>
 *
 * タイトル（文字列), 価格（文字列）<br>
 */
public class InappItemView extends RelativeLayout {

	
	/**
	 * Read only by the XML constructor, so a view created in code always uses the product layout.
	 */
	private boolean mEditable = false;
	
	private TextView mInappName;
	private TextView mInappPrice;
	
	private EditText mEditText; //クーポン用
	
	private String mProductId;
	
	private InappActionListener mListener;
	
	private InappItem mData;
	
	private DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
	
	public InappItemView(Context context) {
		super(context);
		init();
	}

	public InappItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The attribute must be read before init, because init picks the layout from mEditable.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InappItemView);
		mEditable = a.getBoolean(R.styleable.InappItemView_editable, false);
		a.recycle();
		init();
	}

	
	@Override protected void onDraw(Canvas canvas) {
		
        // Skips the base drawing while isInEditMode is true, that is in a layout editor preview.
        if(!isInEditMode()) {
        	super.onDraw(canvas);	
        }
    }
	
	private void init() {
		if(mEditable) {
			inflate(getContext(), R.layout.coupon_item, this);
			
			mEditText = (EditText) findViewById(R.id.editText_coupon);
			mInappPrice = (TextView) findViewById(R.id.textView_inappPrice);
	
			View textX = findViewById(R.id.text_x);
			// The x view empties the coupon field.
			textX.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mEditText!=null) {
						mEditText.setText("");
					}
				}
			});
			
			if (mInappPrice != null) {
				mInappPrice.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Sends the field's current text as the coupon ID; empty text is passed on
						// as well.
						register(mEditText.getText().toString());
					}
				});
			}
		} else {
		
			inflate(getContext(), R.layout.inapp_item, this);
			
			mInappName = (TextView) findViewById(R.id.textView_inappName);
			mInappPrice = (TextView) findViewById(R.id.textView_inappPrice);
			
			if (mInappPrice != null) {
				// 選択状態ならダウンロード、それ以外は購入
				mInappPrice.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The selected state, set through setDownloadable, decides the action:
						// selected means bought but not yet downloaded.
						if(mInappPrice.isSelected()) {
							download();
						} else {
							purchase();
						}	
					}
				});
			}
		}
	}
	
	private void download() {
		if(mListener!=null) {
			mListener.onDownload(this, mProductId);	
		}
		
	}
	
	private void purchase() {
		if(mListener!=null) {
			mListener.onPurchase(this, mProductId);	
		}
	}
	
	private void register(String couponId) {
		if(mListener!=null) {
			mListener.onRegisterCoupon(this, couponId);	
		}
	}
	
	private void setInappName(String name) {
		mInappName.setText(name);
	}
	
	public String getInappName() {
		return mInappName.getText().toString();
	}
	
	/** 入力情報更新
	 * @param data
	 */
	public void setData(InappItem data) {
		mData = data;
		
		// The coupon row takes only the status, so its name and product ID are not set.
		if(mData.productId.equals("paopao_item_coupon")) {
			setStatus(mData.status);
		} else {
			
			if(mData.productId.equals("paopao_item_free")) {
				// The free item's text formats only the spot count; other items use the name and
				// the spot count.
				setInappName(getContext().getString(R.string.inapp_free, mData.spotCount));
			} else {
				setInappName(getContext().getString(R.string.inapp_purchase, mData.name, mData.spotCount));
			}
			//商品ID更新
			setProductId(mData.productId);
			//購入状況表示更新
			setStatus(mData.status);
		}
	}
	
	/** 購入情報更新
	 * @param status
	 */
	public void setStatus(InappItem.INAPP_STATUS status) {
		// Writes the status into the shared InappItem too, so getData reflects the change.
		mData.status = status;
		
		switch (mData.status) {
			// 未購入.
			case NOT_PURCHASE:
				// Not bought: enabled and not selected, so a tap calls purchase, and the label
				// shows the price.
				setEnabled(true);
				setDownloadable(false);
				mInappPrice.setText(getFormatPrice(mData.price));
				
	    	break;
			// 購入済み.
	    	case PURCHASED:
	    		// Bought or downloaded rows are disabled and not selected.
	    		setEnabled(false);
	    		setDownloadable(false);
	    		mInappPrice.setText(getContext().getString(R.string.inapp_purchased));
	    	break;
	    	// 未ダウンロード.
	    	case NOT_DOWNLOAD:
	    		// Bought but not downloaded: selected, so a tap calls download.
	    		setEnabled(true);
	    		setDownloadable(true);
	    		mInappPrice.setText(getContext().getString(R.string.inapp_download));
	    	break;
	    	// ダウンロード済み.
	    	case DOWNLOADED:
	    		setEnabled(false);
	    		setDownloadable(false);
	    		mInappPrice.setText(getContext().getString(R.string.inapp_downloaded));
	    	break;
	    	case COUPON:
	    		// COUPON only changes the label and leaves the enabled and selected states as they
	    		// were.
	    		mInappPrice.setText(getContext().getString(R.string.inapp_coupon_regist));
	    	break;
	    	default:
	    	break;
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		mInappName.setEnabled(enabled);
		mInappPrice.setEnabled(enabled);
	}
	
	public void setDownloadable(boolean enabled) {
		// The price button's selected state serves as the download flag that its click listener
		// checks.
		mInappPrice.setSelected(enabled);
	}

	public String getProductId() {
		return mProductId;
	}

	public void setProductId(String productId) {
		mProductId = productId;
	}
	
	
	public void setListener(InappActionListener listener){
		mListener = listener;
	}
	
	/** 情報取得
	 * @return
	 */
	public InappItem getData() {
		return mData;
	}
	
	/** クーポンクリア.
	 */
	public void clearCoupon() {
		if(mEditText!=null) {
			mEditText.setText("");
		}
	}
	
	private String getFormatPrice(String price) {
		String rePrice = price;
		// Prefixes the app-wide currency symbol when one is set, so "¥" and "360" give "¥360".
		// Otherwise the price string is shown as it is.
		if(BaseApplication.CURRENCY_SYMBOL != null) {
			rePrice = BaseApplication.CURRENCY_SYMBOL + rePrice;
		}
		return rePrice;
	}
	
	public static final String PRODUCT_ID = "PRODUCT_ID";
	
	/**
	 * Callbacks receive this view, so the handler can update it, for example through setStatus or
	 * clearCoupon.
	 */
	public interface InappActionListener {
		/**
		 * Download  on click.
		 * @param view
		 * @param productId
		 */
		public void onDownload(InappItemView view, String productId);
		
		/**
		 * Purchase on click.
		 * @param view
		 * @param productId
		 */
		public void onPurchase(InappItemView view, String productId);
		/**
		 * Register coupon on click.
		 * @param view
		 * @param couponId
		 */
		public void onRegisterCoupon(InappItemView view, String couponId);
	}
	
}
