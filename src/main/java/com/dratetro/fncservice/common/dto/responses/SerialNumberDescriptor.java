package com.dratetro.fncservice.common.dto.responses;

import javax.xml.bind.annotation.XmlType;

/**
 * An entry of a product detail's SerialNumbers list. No caller reads or sets a field of it yet, so
 * it carries none.
 */
@XmlType
public class SerialNumberDescriptor {
}
