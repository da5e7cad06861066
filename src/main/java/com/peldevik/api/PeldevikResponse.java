/*
 * Turns a JSON body from PeldevikClient into a success flag, a message, a total and a list of
 * PeldevikResult records. setResultdata stores the raw string and reparses it at once, so every
 * getter reflects the latest body.
 */
package com.peldevik.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * Holds the body and the success flag, message, total and items parsed from it.
 */
public class PeldevikResponse {

	private boolean success=false;

	private String msgstr;

	private int total_results=0;

	private List<PeldevikResult> Resultitems = new ArrayList<PeldevikResult>();

	private String ResultString;


	public PeldevikResponse(){

	}

	public List<PeldevikResult> getResultitems(){
		return Resultitems;
	}

	public String getMsgstr(){
		return msgstr;
	}

	public boolean isSuccess(){
		return success;
	}

	public int getTotal_results(){
		return total_results;
	}

	public String getResultString(){
		return ResultString;
	}

	public void setResultdata(String resultstring){
		ResultString=resultstring;
		createitems();
	}



	private void createitems(){
		// The same list object is reused, so a list taken earlier from getResultitems shows the
		// new items after a reparse.
		Resultitems.clear();
		JSONObject keyvalue;

		keyvalue= JSONObject.fromObject(ResultString);

		success=keyvalue.getBoolean("success");

		if(keyvalue.containsKey("msg")==true){

			msgstr=keyvalue.getString("msg");
		}else{
			msgstr=""; 
		}
		PeldevikResult info;
		// A missing "msg" gives "", and a missing or empty "total" gives 0.
		if((keyvalue.containsKey("total")==true) && (!keyvalue.getString("total").equals(""))){
			total_results=keyvalue.getInt("total");
		}else{
			total_results=0;
		}

		// Every record value is stored as a string via getString. For a list, total keeps the
		// body's "total" and not the list size: {"success":true,"data":[{"id":1},{"id":2}]} gives
		// two items and total 0. A single object always sets total to 1.
		if (keyvalue.containsKey("data")==true){
			// "data" is either a list of records or a single record
			if(keyvalue.optJSONArray("data") != null){
				for (int i = 0; i < keyvalue.getJSONArray("data").size(); i++) {
					JSONObject subinfo=keyvalue.getJSONArray("data").getJSONObject(i);
					info=new PeldevikResult();
					Set<String> set = subinfo.keySet();
					Iterator<String> it = set.iterator();
					while(it.hasNext()){
						String key = it.next();
						info.put(key, subinfo.getString(key));
					}
					Resultitems.add(info);
				}
			}else{
				info=new PeldevikResult();
				Set<String> set = keyvalue.getJSONObject("data").keySet();
				Iterator<String> it = set.iterator();
				while(it.hasNext()){
					String key = it.next();
					info.put(key, keyvalue.getJSONObject("data").getString(key));

				}
				Resultitems.add(info);
				total_results=1;
			}

		}
	}
}
