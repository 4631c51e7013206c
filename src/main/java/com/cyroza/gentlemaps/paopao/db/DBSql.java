/*
 * Keeps the SQL statements of the database layer as string constants, whose ? placeholders callers
 * bind in the order they appear. Base queries such as the spot list and the billing count end in a
 * where clause, so the short " and ..." fragments can be appended to narrow them, each adding its
 * placeholder after the base ones. Spot data is split across spot_prof, the per-language
 * spot_detail and the two category lists, joined on spot_no, category codes and lang.
 */
package com.cyroza.gentlemaps.paopao.db;

public class DBSql {

	/**
	 * Returns one count row, where zero means the spot number is absent.
	 */
	public static final String SQL_EXIST_SPOTNO = "select count(spot_no) from spot_prof where spot_no = ? ";
	public static final String SQL_SPOT_TYPE_UPDATE = "update spot_prof set type = ? where spot_no = ? ";
	/**
	 * Matches only the literal type FREE and returns the rows ordered by spot number.
	 */
	public static final String SQL_FREE_SPOT_LIST = "select spot_no, cate01_code from spot_prof where type = 'FREE' order by spot_no ";
	public static final String SQL_IN_APP_SPOT_LIST = "select spot_no, cate01_code from spot_prof where cate01_code = ? order by spot_no ";
	
	/**
	 * Binds lang first, then spot_no.
	 */
	public static final String SQL_SPOT_NAME = "select d.spot_name "
												+ " from spot_prof p, spot_detail d "
												+ "where p.spot_no = d.spot_no "
												+ " and d.lang = ? "
												+ " and p.spot_no = ? ";
	
	public static final String SQL_BOOKMARK = "select bookmark_ind from spot_prof where spot_no = ? ";
	
	/**
	 * Spot detail and both category descriptions are tied to the same d.lang, so one bound
	 * language selects matching text across the three tables. A spot lacking a detail or category
	 * row in that language is dropped by the inner joins. cate02_name wraps a non-empty
	 * description in brackets, so Food becomes [Food], and it stays empty when the description is
	 * empty.
	 */
	public static final String SQL_SPOT_LIST  = "select p._id, p.spot_no, p.map_no, p.map_locate, p.map_type"
			                                    + ", p.map_code, p.icon_code, p.gps_la, p.gps_lo, p.type"
			                                    + ", p.last_playtime, p.cate01_code, p.cate02_code"
			                                    + ", d.spot_name, d.storytelling"
			                                    + ", c01.desc as cate01_name"
			                                    + ", case when c02.desc is \'\' then \'\' else \'[\'||c02.desc||\']\' end as cate02_name"
			                                    + ", p.bookmark_ind"
			                                    + " from spot_prof p, spot_detail d, cate01_list c01, cate02_list c02"
			                                    + " where p.spot_no = d.spot_no "
			                                    + " and p.cate01_code = c01.cate01_code "
			                                    + " and p.cate02_code = c02.cate02_code "
			                                    
			                                    + " and d.lang = c01.lang "
			                                    + " and d.lang = c02.lang "
			                                    + " and d.lang = ? ";
	
	/**
	 * Appended to SQL_SPOT_LIST, these placeholders follow the lang one, so with FILTER_01 and the
	 * name fragment added the binds run lang, first-category code, then name pattern. The name
	 * fragment adds no % wildcards, so any must be in the bound value.
	 */
	public static final String SQL_SPOT_LIST_FILTER_01 = " and p.cate01_code = ? ";
	public static final String SQL_SPOT_LIST_SOPT_NAME = " and d.spot_name like ? ";
	public static final String SQL_SPOT_LIST_SOPT_NO   = " and p.spot_no = ? ";
	/**
	 * It has no placeholder, so appending it does not shift bind positions.
	 */
	public static final String SQL_SPOT_LIST_FILTER_03 =" and p.chuchun_lvl = 'Y' ";
	public static final String SQL_SPOT_LIST_BOOKMARK_IND = " and p.bookmark_ind = ? ";
	
	
	/**
	 * Uses the same columns and joins as SQL_SPOT_LIST, fixed to one spot, and binds lang then
	 * spot_no.
	 */
	public static final String SQL_SPOT_ITEM  = "select p._id, p.spot_no, p.map_no, p.map_locate, p.map_type"
        + ", p.map_code, p.icon_code, p.gps_la, p.gps_lo, p.type"
        + ", p.last_playtime, p.cate01_code, p.cate02_code"
        + ", d.spot_name, d.storytelling"
        + ", c01.desc as cate01_name"
        + ", case when c02.desc is \'\' then \'\' else \'[\'||c02.desc||\']\' end as cate02_name"
        + ", p.bookmark_ind"
        + " from spot_prof p, spot_detail d, cate01_list c01, cate02_list c02"
        + " where p.spot_no = d.spot_no "
        + " and p.cate01_code = c01.cate01_code "
        + " and p.cate02_code = c02.cate02_code "
        
        + " and d.lang = c01.lang "
        + " and d.lang = c02.lang "
        + " and d.lang = ? "
        + " and p.spot_no = ? ";
	
	public static final String SQL_SPOT_ITEM_TEST  = "select spot_no, cate01_code, type, bookmark_ind from spot_prof where spot_no = ?";
	
	
	/**
	 * Only lang is bound, because the spot number is fixed in the text.
	 */
	public static final String SQL_DUMMY_LOCATION = "select p._id, p.spot_no, gps_la, gps_lo, d.spot_name "
                                                   + " from spot_prof p, spot_detail d"
                                                   + " where p.spot_no = d.spot_no "
                                                   + "  and d.lang = ? "
                                                   + "  and p.spot_no = 2 ";

	/**
	 * Reads the user-kept fields of every spot so they can be copied into a new database. ifnull
	 * turns NULLs into empty strings because SQLiteStatement.bindString rejects null. The column
	 * order 0 to 3 matches the indexes that DBVersionManager reads.
	 */
	public static final String SQL_UPGRADE_SPOT_PROF_SELECT  = "select spot_no, type, ifnull(bookmark_ind,'')"
							+ ", ifnull(last_playtime,'') from spot_prof ";
	
	/**
	 * The placeholders run type, bookmark_ind and last_playtime, then spot_no as the key.
	 */
	public static final String SQL_UPGRADE_SPOT_PROF_UPDATE  = "update spot_prof"
							+ " set type = ?, bookmark_ind = ?, last_playtime = ? where spot_no = ? ";
	
	
	/**
	 * The third column is the last character of the code, since substr starts at position length,
	 * so the code C03 gives 3.
	 */
	public static final String SQL_CATE01 = "select cate01_code, desc, substr(cate01_code,length(cate01_code)) "
					+ " from cate01_list "
					+ " where lang = ? ";
	
	/**
	 * Counts spots of one type, and appending SQL_BILLING_CHECK_TYPE_CATE01 narrows it to one
	 * first category, which works because both use the alias p.
	 */
	public static final String SQL_BILLING_CHECK_TYPE = " select count(type) from spot_prof p where p.type = ? ";
	public static final String SQL_BILLING_CHECK_TYPE_CATE01 = " and p.cate01_code = ? ";
	
	public static final String SQL_CATE01_NAME = "select desc from cate01_list where lang = ? and cate01_code = ? ";
	
	/**
	 * group by 1,2 and order by 1 refer to select-list positions. This gives one row per first
	 * category, with its description and spot count, in code order, and a category with no spots
	 * yields no row.
	 */
	public static final String SQL_ITEM_COUNT_BY_CATE01  = "select a.cate01_code, b.desc, count(a.spot_no) "
            + "  from spot_prof a, cate01_list b "
            + " where a.cate01_code = b.cate01_code "
            + "   and b.lang = ? "
            + " group by 1,2 "
            + " order by 1 ";
				
	public static final String SQL_ITEM_COUNT_BY_TYPE  = "select count(a.spot_no) "
            + "  from spot_prof a "					
            + " where a.type = ? ";				
	
}
