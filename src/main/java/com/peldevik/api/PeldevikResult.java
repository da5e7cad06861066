/*
 * Wraps a HashMap from field names to values, with typed setters and getters; PeldevikResponse
 * builds one per record. Values are stored as given, and the typed getters cast without
 * converting.
 */
package com.peldevik.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

public class PeldevikResult implements  Serializable {

	private HashMap<String,Object> h;

	public PeldevikResult()
	{
		h = new HashMap<String,Object>();
	}

	/**
	 * Keeps the passed map itself, so changes made through either reference are seen by both;
	 * setData does the same.
	 */
	public PeldevikResult(HashMap<String,Object> v)
	{
		h = v;
	}
	public void setData(HashMap<String,Object> v)
	{
		h = v;
	}

	public HashMap<String,Object> getData()
	{
		return h;
	}
	public void setBoolean(String key,boolean value)
	{
		h.put (key, Boolean.valueOf(value));
	}
	public void put(String key,String value)
	{
		h.put (key, value);
	}
	public void put(String key,Object value)
	{
		h.put (key, value);
	}
	public Object get(String key)
	{
		return h.get(key);
	}
	public Set<String> keySet()
	{
		return h.keySet();
	}
	/**
	 * A missing key gives false, and a non-Boolean value goes through Boolean.valueOf, so only a
	 * case-insensitive "true" string is true.
	 */
	public boolean getBoolean(String key)
	{
		Object value = h.get (key);
		if (value == null) return false;
		if (value instanceof Boolean)
			return ( (Boolean) value).booleanValue();
		return Boolean.valueOf(String.valueOf(value)).booleanValue();
	}
	public void setInt(String key,int value)
	{
		h.put(key, new Integer (value));
	}
	/**
	 * Casts to Integer: a missing key throws NullPointerException on unboxing, and a string value,
	 * which is what PeldevikResponse stores, throws ClassCastException. getLong, getDouble and
	 * getFloat behave the same way.
	 */
	public int getInt(String key)
	{
		return ( (Integer) h.get (key)).intValue();
	}
	public void setString(String key,String value)
	{
		h.put (key, value);
	}
	/**
	 * A missing key returns null, as in getBigDecimal.
	 */
	public String getString(String key)
	{
		return ( (String) h.get (key));
	}
	public void setBigDecimal(String key,BigDecimal value)
	{
		h.put (key, value);
	}
	public BigDecimal getBigDecimal(String key)
	{
		return ( (BigDecimal) h.get (key));
	}
	public void setLong(String key,long value)
	{
		h.put (key, new Long (value));
	}
	public long getLong(String key)
	{
		return ( (Long)h.get (key)).longValue();
	}
	public void setDouble(String key,double value)
	{
		h.put (key, new Double (value));
	}
	public double getDouble(String key)
	{
		return ( (Double)h.get (key)).doubleValue();
	}
	public void setFloat(String key,float value)
	{
		h.put (key, new Float (value));
	}
	public float getFloat(String key)
	{
		return ( (Float)h.get (key)).floatValue();
	}
	public boolean containsKey(String key){

		return h.containsKey(key);
	}
	public boolean containsValue(Object value){

		return h.containsValue(value);
	}
	public int size(){
		return h.size();

	}
	/**
	 * Compares the wrapped maps of two results, and compares any other object with the map
	 * directly, so a plain map with the same entries counts as equal. hashCode uses the same map,
	 * so the two agree.
	 */
	@Override
	public boolean equals(Object o){
		return h.equals(o instanceof PeldevikResult ? ((PeldevikResult) o).h : o);
	}
	@Override
	public int hashCode(){
		return h.hashCode();

	}

}
