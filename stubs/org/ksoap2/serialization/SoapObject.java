/*
 * Small working replacement for ksoap2's SoapObject, which can't be had here: an element with a
 * namespace, a name and ordered named properties (text as String, nested elements as SoapObject).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String mNamespace;
	private final String mName;
	private final List<String> mNames = new ArrayList<String>();
	private final List<Object> mValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getName() {
		return mName;
	}

	public SoapObject addProperty(String name, Object value) {
		mNames.add(name);
		mValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return mValues.size();
	}

	public Object getProperty(int index) {
		return mValues.get(index);
	}

	public String getPropertyName(int index) {
		return mNames.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(mName).append('{');
		for (int i = 0; i < mValues.size(); i++)
			sb.append(mNames.get(i)).append('=').append(mValues.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
