/*
 * An exception whose message comes from string resources, chosen either by a numeric response code
 * or by a server error name. Small codes index a fixed list of 'response_N' resource names. Larger
 * codes are used directly as resource ids.
 */
package com.cyroza.gentlemaps.paopao.util;

import android.content.Context;

import com.cyroza.gentlemaps.paopao.R;

public class PaoPaoException extends Exception
{
	public int response=0;
	public String error="";
	
	public PaoPaoException(String detailMessage)
	{
		super(detailMessage);
	}
	
	public PaoPaoException(String detailMessage, Exception cause)
	{
        super(detailMessage, cause);
    }
	
	public PaoPaoException(Context context,int response)
	{
		this(getResponseDesc(context,response));
		this.response=response;
	}
	
	public PaoPaoException(Context context,int response,Exception cause)
	{
		this(getResponseDesc(context,response),cause);
		this.response=response;
	}
	
	/**
	 * The error name doubles as the lookup key: response stores that name's resource id, while the
	 * message falls back to response_1002 when no such resource exists.
	 */
	public PaoPaoException(Context context,String error)
	{
		this(getResponseDesc(context,error));
		this.error=error;
		this.response=Utils.getResourceId(context, error, "string");
	}

	public static String getResponseDesc(Context context, int response) 
	{
		String iab_msgs[] = ("response_0/response_1/response_2/" +
		   "response_3/response_4/response_5/response_6/" +
		   "response_7/response_8").split("/");
		// Codes up to 10 go through the name list. Larger codes are read as resource ids, or give
		// an empty message when the context is null.
		if (response <= 10) return getResponseDesc(context,iab_msgs[response]);
		else
		{
			if(context!=null)
				return context.getResources().getString(response);
			else
				return "";
		}
	}
	
	
	public static String getResponseDesc(Context context,String stringName)
	{
		String msg="";
		// A null name gives an empty message. An unknown name falls back to response_1002.
		if(stringName==null)
		{
			
		}
		else
		{
			int responseid=Utils.getResourceId(context, stringName, "string");
			if(responseid==0)
				responseid=R.string.response_1002;	//fallback
			
			msg=context.getString(responseid);
		}

		return msg;
	}
}
