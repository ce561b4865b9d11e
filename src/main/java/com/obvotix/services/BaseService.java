/*
 * Base for services that talk to a server in XML and to the local database. A request is built by
 * initXmlParams, then addParam for each value, then one of the getXmlRequestResult methods; the
 * reply text goes to getXmlRootElement or getSimpleStatusByRetXml. Failing steps record a message
 * in ERROR_MSG and return null or empty instead of throwing. Local helpers read code/name tables
 * into CodeName lists and read or upsert rows of the SystemParam table through
 * GlobalSetting.dbMgr.
 */
package com.obvotix.services;

import android.database.Cursor;
import android.text.TextUtils;

import com.obvotix.entity.CodeName;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.utils.HttpHelper;
import com.obvotix.utils.Utility;
import com.obvotix.utils.XmlParams;

import java.io.StringReader;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class BaseService {
	/**
	 * Cleared at the start of each request and overwritten by the last failing step, so read it
	 * right after the call it describes.
	 */
	public String ERROR_MSG = "";
	/**
	 * Set by getSimpleStatusByRetXml so subclasses can read more children of the same reply.
	 */
	protected Element elementRoot;
	XmlParams xml = null;
	
	protected void initXmlParams(){
		xml = new XmlParams();
	}
	
	protected void addParam(String szKey,String szValue){
		// Before initXmlParams has run, values are dropped without any error.
		if(xml!=null){
			if(szValue==null){
				szValue = "";
			}
			xml.addValue(szKey, szValue);
		}
	}
	
	protected void addParam(String szKey,int nValue){
		addParam(szKey,Utility.getSafeString(nValue));
	}
	
	protected String getXmlRequestResult(){
		String szResult = null;
		ERROR_MSG = "";
		
		try{
			// On any exception the result stays null and ERROR_MSG holds the message;
			// getXmlRootElement then reports failure for that null.
			szResult = HttpHelper.sendPostRequest(xml.toString());
		}
		catch(Exception e){
			ERROR_MSG = e.getMessage();
			e.printStackTrace();
		}
		return szResult;
	}
	
	protected String getXmlRequestResultLongTimeout(){
		String szResult = null;
		ERROR_MSG = "";
		
		try{
			// Same flow as getXmlRequestResult; only the second argument passed to sendPostRequest
			// differs.
			szResult = HttpHelper.sendPostRequest(xml.toString(),268435455);
		}
		catch(Exception e){
			ERROR_MSG = e.getMessage();
			e.printStackTrace();
		}
		return szResult;
	}
	
	// 解析XML文本，不加载任何外部实体
	private static Document parseXmlText(String szXml) throws DocumentException{
		SAXReader reader = new SAXReader();
		// Every external entity or DTD the reply references resolves to empty input, so nothing
		// outside the given text is loaded.
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(szXml));
	}
	
	protected Document getXmlDocument(String szXml){
		Document xmlDoc = null;
		// Both null and empty text count as a failed request here.
		if(TextUtils.isEmpty(szXml)){
			ERROR_MSG = "请求数据失败";
		}
		else{
			try {
				xmlDoc = parseXmlText(szXml);
			} catch (DocumentException e) {
				e.printStackTrace();
				ERROR_MSG = e.getMessage();
			}
		}
		return xmlDoc;
	}
	
	protected Element getXmlRootElement(String szXml){
		Element root = null;
		
		// Only null is caught here; empty text reaches the parser, whose DocumentException message
		// goes to ERROR_MSG while root stays null.
		if(szXml==null){
			ERROR_MSG = "请求数据失败";
		}
		else{
			try {
				Document document = parseXmlText(szXml);
				root = document.getRootElement();
			} catch (DocumentException e) {
				e.printStackTrace();
				ERROR_MSG = e.getMessage();
			}
		}
		
		return root;
	}
	
	protected String getSimpleStatusByRetXml(String szXml){
		elementRoot = getXmlRootElement(szXml);
		String szReturn = "";
		if(elementRoot!=null){			
			// Stays empty when the reply could not be parsed.
			szReturn = elementRoot.elementTextTrim("returnStatus");
		}	
		return szReturn;
	}
	
	public ArrayList<CodeName> queryCodeNames(String szTableName,String szColCode,String szColName){
		ArrayList<CodeName> arrayCodes = new ArrayList<CodeName>();
		String szSql = "select * from "+szTableName;
		Cursor cursor = GlobalSetting.dbMgr.getQueryCursor(szSql);
		// Each row becomes one CodeName in cursor order; the cursor is closed once all rows are
		// read.
		while(cursor.moveToNext()){
			CodeName cn = new CodeName();
			cn.szCode = cursor.getString(cursor.getColumnIndex(szColCode));
			cn.szName = cursor.getString(cursor.getColumnIndex(szColName));
			arrayCodes.add(cn);
		}
		cursor.close();
		
		return arrayCodes;
	}
	
	protected ArrayList<CodeName> queryCodeNamesReversal(String szTableName,String szColCode,String szColName){
		ArrayList<CodeName> arrayCodes = new ArrayList<CodeName>();
		String szSql = "select * from "+szTableName;
		Cursor cursor = GlobalSetting.dbMgr.getQueryCursor(szSql);
		while(cursor.moveToNext()){
			CodeName cn = new CodeName();
			cn.szCode = cursor.getString(cursor.getColumnIndex(szColCode));
			cn.szName = cursor.getString(cursor.getColumnIndex(szColName));
			// Inserting at index 0 reverses the order: rows A, B, C give C, B, A.
			arrayCodes.add(0,cn);
		}
		cursor.close();
		
		return arrayCodes;
	}
	
	public void updateSystemParam(String szParamName,String szParamValue){
		String szSQL = "select count(*) from SystemParam where ParamName=?";
		Object[] params = new Object[]{szParamName};
		int nResult = GlobalSetting.dbMgr.getSimgleIntValue(szSQL, params);
		// Acts as an upsert: a row already present for the name is updated, otherwise a new one is
		// inserted.
		if(nResult>0){
			szSQL = "update SystemParam set ParamValue=? where ParamName=?";
			// The update binds value before name while the insert binds name before value,
			// matching each statement's placeholders.
			params = new Object[]{szParamValue,szParamName};
		}
		else{
			szSQL = "insert into SystemParam(ParamName,ParamValue) values(?,?)";
			params = new Object[]{szParamName,szParamValue};
		}
		
		GlobalSetting.dbMgr.execDEMSql(szSQL, params);
	}
	
	public String getParamValue(String szParamName){	
		String szSQL = "select ParamValue from SystemParam where ParamName=?";
		Object[] params = new Object[]{szParamName};
		String szValue = GlobalSetting.dbMgr.getSimgleStringValue(szSQL, params);
		if(szValue==null)
			szValue = "";
		return szValue;
	}
	
	public boolean getBooleanParamValue(String szParamName){
		String szValue = getParamValue(szParamName);
		// True only for exactly "yes", case-sensitive; a missing parameter gives false.
		return "yes".equals(szValue);		
	}
}
