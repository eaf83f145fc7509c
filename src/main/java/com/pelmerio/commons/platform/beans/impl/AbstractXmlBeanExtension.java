package com.pelmerio.commons.platform.beans.impl;

import com.pelmerio.commons.Platform;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Beans read from XML: a beans element holding bean elements (type, name and class attributes),
 * each with property elements (name attribute) holding a text, a list (of value or bean elements)
 * or a bean. The properties are set by their setters (String, boolean, int, long, String[], List,
 * bean).
 */
public abstract class AbstractXmlBeanExtension {

	private final List<Object[]> beans = new ArrayList<Object[]>(); // {type, name, bean}
	private boolean initialized;

	/**
	 * Reads the sources; false when they cannot be read yet, so it is tried again later.
	 */
	protected abstract boolean initFactories();

	public void addFactories(InputStream is) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
			for(Element e: children(root)) {
				beans.add(new Object[]{e.getAttribute("type"), e.getAttribute("name"), createBean(e)});
			}
		} catch(Exception ex) {
			Platform.log(ex);
		}
	}

	/**
	 * Returns the first bean with this type and name, else null.
	 */
	public Object getBean(String type, String name) {
		for(Object[] b: getBeans()) {
			if(b[0].equals(type) && b[1].equals(name)) {
				return b[2];
			}
		}
		return null;
	}

	private synchronized List<Object[]> getBeans() {
		if(!initialized) {
			initialized = initFactories();
		}
		return beans;
	}

	private static Object createBean(Element e) throws Exception {
		Object bean = Platform.createInstance(e.getAttribute("class"));
		for(Element p: children(e)) {
			String name = p.getAttribute("name");
			String setter = "set"+name.substring(0,1).toUpperCase()+name.substring(1);
			for(Method m: bean.getClass().getMethods()) {
				if(m.getName().equals(setter) && m.getParameterTypes().length==1) {
					m.invoke(bean, convert(value(p), m.getParameterTypes()[0]));
					break;
				}
			}
		}
		return bean;
	}

	// The value of a property, list item, list or bean element
	private static Object value(Element e) throws Exception {
		if(e.getTagName().equals("bean")) {
			return createBean(e);
		}
		List<Element> c = children(e);
		if(e.getTagName().equals("list")) {
			List<Object> l = new ArrayList<Object>();
			for(Element i: c) {
				l.add(value(i));
			}
			return l;
		}
		return c.isEmpty() ? e.getTextContent().trim() : value(c.get(0));
	}

	@SuppressWarnings("unchecked")
	private static Object convert(Object v, Class<?> type) {
		if(type==String[].class) {
			return v instanceof List ? ((List<Object>)v).toArray(new String[0]) : ((String)v).split("\\s*,\\s*");
		}
		if(type==boolean.class || type==Boolean.class) {
			return Boolean.valueOf((String)v);
		}
		if(type==int.class || type==Integer.class) {
			return Integer.valueOf((String)v);
		}
		if(type==long.class || type==Long.class) {
			return Long.valueOf((String)v);
		}
		return v;
	}

	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<Element>();
		for(Node n=e.getFirstChild(); n!=null; n=n.getNextSibling()) {
			if(n instanceof Element) {
				l.add((Element)n);
			}
		}
		return l;
	}
}
