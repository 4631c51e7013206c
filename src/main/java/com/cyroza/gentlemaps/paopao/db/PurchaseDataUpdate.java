/*
 * Opens or closes spots in the spot_prof table according to which in-app items are owned. checkAll
 * opens one database adapter and decides, for each item, whether its spots should be opened or
 * closed from SharedPreferences keys. It passes each decision to the three-argument checkData,
 * which counts matching rows and switches their type column between "OPEN" and "CLOSE". The
 * Context overload of checkData does the same for a single code with its own adapter. Each public
 * method returns true when at least one row was updated.
 */
package com.cyroza.gentlemaps.paopao.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.cyroza.gentlemaps.paopao.data.Purchase;
import com.cyroza.gentlemaps.paopao.data.SkuDetails;
import com.cyroza.gentlemaps.paopao.util.Utils;

import java.util.List;

/**
 * データ更新.
 *  
 */
public class PurchaseDataUpdate {

	
	/**
	 * スポット情報更新.
	 * @param context
	 * @param skuDetails
	 * @param purchases
	 * @return 更新したらTRUE
	 */
	public static boolean checkAll(Context context, 
			List<SkuDetails> skuDetails, List<Purchase> purchases) {
		boolean result = false;
		DBAdapter dbAdapter = null;
		try {
			dbAdapter = new DBAdapter(context);
			dbAdapter.open();
			
			SharedPreferences	prefs = Utils.getSharedPreference(context);
			// "paopao_item_all"が既にSharedPreferenceからあったら。
			if (prefs.contains("paopao_item_all")) {
				boolean btmp = checkData("paopao_item_all", dbAdapter, true);
				if(result || btmp) {
					result = true ;
				}
			} else {
				//　Skuの中に、
				for (SkuDetails sku : skuDetails) {
					//　ALLPACが無い場合に　SKU = paopao_item+_coXX
					String productId = sku.getProductId();
					
					// Each other product is handled on its own. A preference key with the product
					// ID opens that category, and a missing key closes it again.
					if (!productId.equals("paopao_item_all")) {
						boolean btmp = checkData(productId, dbAdapter, prefs.contains(productId));
						if(result || btmp) {
							result = true ;
						}
					}
				}
			}
		} catch(Exception e) {
			// Any exception stops the remaining products and is printed. The flag gathered so far
			// is returned, and finally always closes the adapter.
			e.printStackTrace();
		} finally {
			if(dbAdapter!=null) {
				dbAdapter.close();
			}
		}
		return result;
	}
	
	/**
	 * スポット情報更新.
	 * @param context
	 * @param cate01Code　指定ない場合全ての
	 * @return 更新したらTRUE
	 */
	public static boolean checkData(Context context, String cate01Code, boolean isAll) {
		boolean result = false;
		DBAdapter dbAdapter = null;
		try {
			
			// Opens its own adapter for this one call and closes it in finally. An exception is
			// printed and gives false.
			dbAdapter = new DBAdapter(context);
			dbAdapter.open();
			result = checkData(cate01Code, dbAdapter, isAll);
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(dbAdapter!=null) {
				dbAdapter.close();
			}
		}
		return result;
	}
	
	/**
	 * @param cate01Code
	 * @param dbAdapter
	 * @return
	 * 更新したらTRUE
	 */
	public static boolean checkData(String cate01Code, DBAdapter dbAdapter, boolean isAll) {
		boolean result = false;
		int num = 0;

		String checkType = "CLOSE";
		String updateType= "OPEN";
		// isAll true turns CLOSE rows into OPEN, and false turns OPEN rows into CLOSE. The count
		// query looks for checkType and the update writes updateType.
		if(isAll) {
			checkType = "CLOSE";
			updateType= "OPEN";
		} else { // そうではない場合、
			checkType = "OPEN";
			updateType= "CLOSE";
		}
		
		Cursor cursor = null;
		
		// "paopao_item_all" or "-1" means every row of spot_prof, with no category filter.
		if(cate01Code.equals("paopao_item_all")
				|| cate01Code.equals("-1")) {
			
			// チェック必要ものがあるか
			StringBuilder builder = new StringBuilder();
			builder.append(" select count(type) from spot_prof p where p.type = ? ");
			
			cursor = dbAdapter.query( builder.toString(),new String[]{checkType});
	
			if (cursor.moveToNext()) {
				num = cursor.getInt(0);
			}
			dbAdapter.closeCursor(cursor);
	
			// The update runs only when the count found matching rows, so true means rows were
			// actually changed.
			if(num>0) {
				ContentValues val = new ContentValues();
				val.put("type", updateType);
				
				String whereClause = "type = ? ";
				String[] wherArgs = {checkType};
				
		        dbAdapter.update("spot_prof", val, whereClause, wherArgs);
				result = true ;
			}
		} else {
			
			// Keeps the text from the first "co" (matched case-insensitively) and upper-cases it,
			// so "paopao_item_co12" becomes "CO12", which is then compared with cate01_code. An ID
			// without "co" gives index -1, and substring throws.
			cate01Code = cate01Code.substring(cate01Code.toLowerCase().indexOf("co")).toUpperCase();
			
			// チェック必要ものがあるか
			StringBuilder builder = new StringBuilder();
			builder.append(" select count(type) from spot_prof p where p.type = ? ");
			builder.append(" and p.cate01_code = ? ");
			
			cursor = dbAdapter.query( builder.toString(),new String[]{checkType, cate01Code});
	
			if (cursor.moveToNext()) {
				num = cursor.getInt(0);
			}
			dbAdapter.closeCursor(cursor);
	
			if(num>0) {
				ContentValues val = new ContentValues();
				val.put("type", updateType);
				
				String whereClause = "type = ? and cate01_code = ? ";
				String[] wherArgs = {checkType, cate01Code};
				
		        dbAdapter.update("spot_prof", val, whereClause, wherArgs);
				result = true ;
			}
		} 
		return result;
	}
}
