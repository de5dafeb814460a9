/*
 * Response carrying a SAS token URL together with an error code, message and description.
 */
package com.dranobex.download.client.update.adapter.dto;

public record VsdCdnResponse(
    String sasTokenUrl,
    int errorcode,
    String errormessage,
    String errordescription
) { }
