/*
 * Builds a list of beans from an XML stream by reflection. parse walks the pull-parser events: an
 * item tag starts a new bean, a list tag starts a new list, and any other tag whose name matches a
 * declared field of cls passes its text to that field's setter. A closing item tag appends the
 * current bean to the list.
 */
package com.soltadex.volunteer.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseXml<T> {
	
	private Class<T> cls;
	
	private T data;
	
	private List<T> datas = new ArrayList<T>();
	
	private String itemTag = "";
	
	private String listTag = "";
	
	public ParseXml(){
		
	}
	
    /**
     * Needed before parse: the no-argument constructor leaves cls null.
     */
    public ParseXml(Class<T> cls,String itemTag,String  listTag){		
	    this.cls = cls;
	    this.itemTag = itemTag;
	    this.listTag = listTag;
    }
	
	public List<T> parse(InputStream is){
		Field[] fields = cls.getDeclaredFields();
		try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser detect the encoding itself.
            xpp.setInput(is, null);  // 默认编码 
	        int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	 switch (eventType) { 
	         	case XmlPullParser.START_TAG:
	         		if(itemTag.equals(xpp.getName())){
	         			// Needs a public no-argument constructor; each item tag replaces the bean
	         			// that the field tags fill.
	         			data = cls.newInstance();
	         		}else if(listTag.equals(xpp.getName())){
	         			datas = new ArrayList<T>();
	         		}else{
	         			for(Field f:fields){
	         				String fieldName = f.getName();
	         				if(fieldName.equals(xpp.getName())){
	         					String firstLetter = fieldName.substring(0, 1).toUpperCase(); 
		         				String remainingLetters = fieldName.substring(1); 
		         				// For a field "name", the setter looked up is setName(String), and
		         				// the element text is its argument.
		         				fieldName = "set"+firstLetter+ remainingLetters;
		         				Method m = cls.getMethod(fieldName,String.class);
		         				m.invoke(data, xpp.nextText());
		         				break;
	         				}	         				
	         			}
	         		}
	            break; 
	         	case XmlPullParser.END_TAG: 
	         		if(itemTag.equals(xpp.getName())){
	         			datas.add(data);
	         		}
	           
	            break;
	           } 
	           eventType = xpp.next(); 
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any exception the error is printed and the items collected so far are returned.
		return datas;
		
	}
}
