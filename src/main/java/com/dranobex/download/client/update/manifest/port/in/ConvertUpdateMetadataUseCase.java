/*
 * Port turning metadata text into a value of type T, failing with MetadataConversionException.
 */
package com.dranobex.download.client.update.manifest.port.in;

import com.dranobex.download.client.update.exception.MetadataConversionException;

public interface ConvertUpdateMetadataUseCase<T> {
    T convert(String content) throws MetadataConversionException;
}
