/*
 * Turns an object into pretty-printed XML through JAXB, building a new JAXBContext on every call
 * from the argument's runtime class. The notification overload also registers the runtime class of
 * the notification's payload, so a generic data field can be marshalled as its concrete type.
 */
package com.dratetro.fncservice.common.serialization;

import com.dratetro.fncservice.common.websocket.BasicSocketNotification;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

public class XmlClassSerializer {
	/**
	 * The context knows only the runtime class of object and the types JAXB can reach from it
	 * statically. A null argument fails at getClass with NullPointerException.
	 */
	public static String getXmlStringByClass(Object object) throws Exception {

		JAXBContext jaxbContext = JAXBContext.newInstance(object.getClass());

		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		// output pretty printed
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		StringWriter xml = new StringWriter();
		jaxbMarshaller.marshal(object, xml);
		return xml.toString();
	}

	/**
	 * Java picks this overload only when the argument's static type is BasicSocketNotification. A
	 * notification held in an Object variable goes to the other overload.
	 */
	public static String getXmlStringByClass(BasicSocketNotification<?> object) throws Exception {
		JAXBContext jaxbContext;
		// Without a payload, only the wrapper class is registered, because calling getClass on
		// null data would throw.
		if(object.getData() != null)
			jaxbContext = JAXBContext.newInstance(object.getClass(), object.getData().getClass());
		else
			jaxbContext = JAXBContext.newInstance(object.getClass());

		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		// output pretty printed
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		StringWriter xml = new StringWriter();
		jaxbMarshaller.marshal(object, xml);
		return xml.toString();
	}
}
