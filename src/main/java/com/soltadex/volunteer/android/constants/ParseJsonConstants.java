/*
 * Gathers string names used when reading JSON replies: the generic status, success and errormsg
 * names and, for each content group, a table name, a class name and item field keys. It also
 * provides detect(), a connectivity check. The constants are plain values with no logic, and
 * detect reads the application context's ConnectivityManager to report whether an active,
 * available network exists.
 */
package com.soltadex.volunteer.android.constants;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ParseJsonConstants {
	/**
	 * Three generic names for the reply status, success and error message, not tied to any group
	 * below.
	 */
	public static final String status = "status";
	
	public static final String success = "success";
	
	public static final String errormsg = "errormsg";
	


	/**
	 * Each group starts with a name ending in tabName, then a class_name value, then the field
	 * keys of its items.
	 */
	public static final String Consultation_tabName = "labourunion_consultation";
	public static final String consultation_class_name = "getNewsList";
	public static final String consultation_id = "id";
	public static final String consultation_createdBy = "createdBy";
	public static final String consultation_createdAt = "createdAt";
	public static final String consultation_url = "url";
	public static final String consultation_title = "title";


	public static final String Special_Offers_type_tabName = "special_offers_type";
	public static final String type_class_name = "getMasterListByCode";
	public static final String type_subCode = "subCode";

	public static final String type_subName = "subName";

	/**
	 * The 0 in special_0ffers is the digit zero, not the letter O, so callers must spell these
	 * names the same way.
	 */
	public static final String special_0ffers_tabName = "special_offers_list";
	public static final String special_0ffers_class_name = "getPreferentialInfoList";
	public static final String special_0ffers_id = "id";
	public static final String special_0ffers_name = "name";
	public static final String special_0ffers_createdBy = "createdBy";
	public static final String special_0ffers_createdAt = "createdAt";
	public static final String special_0ffers_type = "type";

	public static final String special_0ffers_dueDate = "dueDate";

	public static final String special_0ffers_url = "url";

	public static final String special_0ffers_store = "store";

	public static final String special_0ffers_storeImg = "storeImg";


	public static final String news = "News";


	public static final String content = "content";


	public static final String recruitment_type_tabName = "recruitment_type";

	public static final String recruitment_type_list_tabName = "recruitment_type_list";
	public static final String recruitment_type_list_class_name = "getActivityList";
	public static final String recruitment_type_list_id = "id";
	public static final String recruitment_type_list_createdBy = "createdBy";
	public static final String recruitment_type_list_createdAt = "createdAt";
	public static final String recruitment_type_list_url = "url";
	public static final String recruitment_type_list_title = "title";
	public static final String recruitment_type_list_type = "type";
	public static final String recruitment_type_list_dueDate = "dueDate";


	public static final String consultation_serve_tabName = "labourunion_Serve";
	public static final String consultation_serve_class_name = "getServiceSystemList";
	/**
	 * This name has a double underscore, unlike its neighbours.
	 */
	public static final String consultation_serve__id = "id";

	public static final String consultation_serve_name = "name";

	public static final String consultation_serve_modifiedAt = "modifiedAt";

	public static final String consultation_serve_url = "url";

	public static final String consultation_serve_resource_tabName = "labourunion_Serve_resource";

	public static final String consultation_serve_resource_class_name = "getServiceResourcesList";
	public static final String consultation_serve_resource_id = "id";
	public static final String consultation_serve_resource_name = "name";
	public static final String consultation_serve_resource_url = "url";

	public static final String detailType = "detailType";

	/**
	 * Returns true only when the ConnectivityManager exists and reports an active network that is
	 * available; a null manager or no active network gives false. It uses the application context,
	 * so any Context, such as an activity, may be passed.
	 */
	public static boolean detect(Context context) {
		boolean netstate = false;
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if ((info != null) && (info.isAvailable())) {
				netstate = true;
			}
		}

		return netstate;
	}

}
