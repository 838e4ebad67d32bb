/*
 * Reads XML from files or from network strings into DOM trees. It grafts device and service
 * details onto a document that has exactly one host and one ports element, and writes the result
 * to a second file. The public file methods parse inPath, edit the tree through the private
 * helpers, and serialize with updateXmlDocument; a failure is logged and ends the call without
 * writing. getXaddrs parses a probe response string and pulls the first dotted IPv4 host out of
 * its XAddrs URLs.
 */
package com.pelsavio.diamondring.devicescan.engine;

import com.pelsavio.diamondring.devicescan.model.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class XmlUtil {
	private final static String TAG = "XmlUtil";
	private final static Pattern XADDR_PTN = Pattern.compile("https?://([\\.0-9]+):\\d+/");

	/**
	 * Parses a file with default, non-namespace-aware settings and returns null after logging on
	 * any parse or I/O error.
	 */
	private static Document getXmlDocument(File inPath) {
		Document document = null;
		try {
			DocumentBuilder builder =
					DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = builder.parse(inPath);
		} catch (ParserConfigurationException | SAXException | DOMException | IOException e) {
			Logger.e(TAG, "inPath = " + inPath.getAbsolutePath() + ", error =" + e.toString());
		}
		return document;
	}

	/**
	 * Namespace awareness is what lets getXaddrs match elements by local name with the "*"
	 * namespace. Input carrying a DOCTYPE fails to parse here and yields null.
	 */
	private static Document getXmlDocument(String inStr) {
		Document document = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// input comes from the network, so refuse DTDs and external entities where supported
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = dbf.newDocumentBuilder();
			document = builder.parse(new InputSource(new StringReader(inStr)));
		} catch (ParserConfigurationException | SAXException | DOMException | IOException e) {
			Logger.e(TAG, "inStr = " + inStr + ", error =" + e.toString());
		}

		return document;
	}

	/**
	 * Serializes the tree unchanged with an identity transformer, overwriting outPath. A null
	 * document or a transform error is only logged, so callers cannot tell whether the file was
	 * written.
	 */
	private static void updateXmlDocument(File outPath, Document document) {
		Transformer transformer = null;
		try {
			if (document == null) {
				Logger.e(TAG, "[updateXmlDocument] document is null");
				return;
			}
			DOMSource source = new DOMSource(document);
			transformer = TransformerFactory.newInstance().newTransformer();
			StreamResult result = new StreamResult(outPath);
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes outPath only if parsing succeeds and addServiceInfo returns a tree. With a null
	 * service, the device changes alone are written. Without exactly one ports element,
	 * updateXmlDocument gets null and nothing is written.
	 */
	static void updateDeviceInfo(File inPath, File outPath,
								 DeviceInfo device, DeviceServiceInfo service) {
		Document document = getXmlDocument(inPath);
		if (document == null)
			return;

		document = addDeviceInfo(document, device);
		if (document == null)
			return;

		document = addServiceInfo(document, service);
		updateXmlDocument(outPath, document);
	}

	/**
	 * Appends only the MAC address element and leaves hostnames alone. Without exactly one host
	 * element the file is not written, and a null vendor or MAC becomes an empty attribute.
	 */
	static void addDeviceInfo(File inPath, File outPath,
							  DeviceInfo myDevice) {
		Document document = getXmlDocument(inPath);
		if (document == null)
			return;

		NodeList nodehost = document.getElementsByTagName("host");
		if (nodehost.getLength() != 1)
			return;

		Element address = document.createElement("address");
		address.setAttribute("addrtype", "mac");
		address.setAttribute("vendor",
				myDevice.getVendor() != null ? myDevice.getVendor() : "");
		address.setAttribute("addr",
				myDevice.getMacAddr() != null ? myDevice.getMacAddr() : "");

		nodehost.item(0).appendChild(address);
		updateXmlDocument(outPath, document);
	}

	/**
	 * A null device, or a host count other than one, returns the document as given, so a non-null
	 * input never comes back null.
	 */
	private static Document addDeviceInfo(Document document, DeviceInfo myDevice) {

		if (myDevice == null) {
			Logger.i(TAG, "device is null, do not modify document");
			return document;
		}

		if (document == null)
			return null;

		NodeList nodehost = document.getElementsByTagName("host");
		if (nodehost.getLength() == 1) {
			Element address = document.createElement("address");
			address.setAttribute("addrtype", "mac");
			address.setAttribute("vendor",
					myDevice.getVendor() != null ? myDevice.getVendor() : "");
			address.setAttribute("addr",
					myDevice.getMacAddr() != null ? myDevice.getMacAddr() : "");

			nodehost.item(0).appendChild(address);

			// setTextContent replaces everything under hostnames with the plain name, and only
			// when host has exactly one hostnames child.
			if (myDevice.getHostName().length() > 0) {
				NodeList hostnames =
						((Element)(nodehost.item(0))).getElementsByTagName("hostnames");
				if (hostnames.getLength() == 1)
					hostnames.item(0).setTextContent(myDevice.getHostName());
			}

		}
		return document;
	}

	/**
	 * Unlike addDeviceInfo, a ports count other than one returns null, which stops the caller from
	 * writing. modelName, friendName and manufacture must be non-null because length() is called
	 * on each. If any of them is non-empty, all three elem nodes are added, with empty ones
	 * holding empty text.
	 */
	private static Document addServiceInfo(Document document, DeviceServiceInfo service) {

		if (service == null) {
			Logger.i(TAG, "service is null, do not modify document");
			return document;
		}

		if (service.modelName.length() == 0 && service.friendName.length() == 0
				&& service.manufacture.length() == 0) {

			Logger.i(TAG, "No service info to add into file");
			return document;
		}

		if (document == null)
			return null;

		NodeList nodeports = document.getElementsByTagName("ports");
		if (nodeports.getLength() != 1) {
			return null;
		}
		Element elemModelName = document.createElement("elem");
		elemModelName.setAttribute("key", "modelName");
		elemModelName.appendChild(document.createTextNode(service.modelName));
		Element elemFriendName = document.createElement("elem");
		elemFriendName.setAttribute("key", "friendlyName");
		elemFriendName.appendChild(document.createTextNode(service.friendName));
		Element elemManufacture = document.createElement("elem");
		elemManufacture.setAttribute("key", "manufacturer");
		elemManufacture.appendChild(document.createTextNode(service.manufacture));

		// Builds port(udp, 1900) > script(upnp-info) > table > elem. The table key is a fixed
		// literal, not the device's address.
		Element table = document.createElement("table");
		table.setAttribute("key", "192.168.1.1");
		table.appendChild(elemModelName);
		table.appendChild(elemFriendName);
		table.appendChild(elemManufacture);

		Element script = document.createElement("script");
		script.setAttribute("output", " ");
		script.setAttribute("id", "upnp-info");
		script.appendChild(table);
		Element port = document.createElement("port");
		port.setAttribute("protocol", "udp");
		port.setAttribute("portid", "1900");
		port.appendChild(script);

		nodeports.item(0).appendChild(port);

		return document;
	}

	/**
	 * Uses the same port/script/table layout as addServiceInfo but holds only the modelName entry,
	 * and writes it even when modelName is empty.
	 */
	static void addUpnpInfo(File inPath, File outPath, String modelName) {
		Document document = getXmlDocument(inPath);
		if (document == null)
			return;
		NodeList nodeports = document.getElementsByTagName("ports");
		if (nodeports.getLength() != 1) {
			return;
		}

		Element elemModelName = document.createElement("elem");
		elemModelName.setAttribute("key", "modelName");
		elemModelName.appendChild(document.createTextNode(modelName));

		Element table = document.createElement("table");
		table.setAttribute("key", "192.168.1.1");
		table.appendChild(elemModelName);

		Element script = document.createElement("script");
		script.setAttribute("output", " ");
		script.setAttribute("id", "upnp-info");
		script.appendChild(table);
		Element port = document.createElement("port");
		port.setAttribute("protocol", "udp");
		port.setAttribute("portid", "1900");
		port.appendChild(script);

		nodeports.item(0).appendChild(port);

		updateXmlDocument(outPath, document);
	}

	static String getXaddrs(String inStr) {
		Document document = getXmlDocument(inStr);
		if (document == null)
			return null;
		NodeList nodeProbeMatch = document.getElementsByTagNameNS("*", "ProbeMatch");
		for (int i = 0; i < nodeProbeMatch.getLength(); i++) {
			Element eProbeMatch = (Element)nodeProbeMatch.item(i);

			NodeList nodeXaddrs = eProbeMatch.getElementsByTagNameNS("*", "XAddrs");
			for (int j = 0; j < nodeXaddrs.getLength(); j++) {
				Element eXaddrs = (Element)nodeXaddrs.item(j);
				String xaddrs = eXaddrs.getTextContent();
				Matcher m = XADDR_PTN.matcher(xaddrs);
				if (m.find()) {
					return m.group(1);
				}
			}
		}
		return null;
	}
}
