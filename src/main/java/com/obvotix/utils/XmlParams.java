/*
 * Builds an XML request document whose root element is "mobile" and returns it as text from
 * toString. Every constructor first calls initXml to create doc and rootEl. The argument
 * constructors then add action and method children, and optionally pagenumber and pagesize.
 * addValue appends further children in call order.
 */
package com.obvotix.utils;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * @功能 XML参数生成
 */
public class XmlParams {

	/**
	 * Created by initXml in every constructor, so neither field is null once construction returns.
	 */
	private Document doc;
	private Element rootEl;

	public XmlParams() {
		initXml();
	}
	
	public XmlParams(String actionName, String methodName) {
		initXml();
		// strIsNull turns a null action or method name into empty text, so both elements are
		// always written.
		rootEl.addElement("action").setText(strIsNull(actionName));
		rootEl.addElement("method").setText(strIsNull(methodName));
	}
	
	public XmlParams(String actionName, String methodName, String pageNumber, String pageSize) {
		initXml();
		rootEl.addElement("action").setText(strIsNull(actionName));
		rootEl.addElement("method").setText(strIsNull(methodName));
		rootEl.addElement("pagenumber").setText(String.valueOf(pageNumber));
		rootEl.addElement("pagesize").setText(String.valueOf(pageSize));
	}

	public void addValue(String nodeName, String value) {
		// Skips the append only when the name and the value are both the empty string. An empty
		// name or an empty value on its own still adds an element.
		if(!("".equals(nodeName) && "".equals(value))){
			rootEl.addElement(nodeName).setText(value);
		}
	}
	
	/**
	 * 初始化XML
	 */
	private void initXml() {
		doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("UTF-8");
		rootEl = doc.addElement("mobile"); 
	}
	
	private String strIsNull(String value) {
		return value == null ? "" : value;
	}
	
	@Override
	public String toString() {
		return doc.asXML();
	}

}
