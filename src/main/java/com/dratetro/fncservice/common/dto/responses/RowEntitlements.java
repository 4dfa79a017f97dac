/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.dratetro.fncservice.common.dto.responses;

public class RowEntitlements {
}
