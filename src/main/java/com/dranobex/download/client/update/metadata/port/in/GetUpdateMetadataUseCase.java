/*
 * Port returning metadata of type T for a given Update; implementations may throw
 * MetadataConversionException.
 */
package com.dranobex.download.client.update.metadata.port.in;

import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.exception.MetadataConversionException;

public interface GetUpdateMetadataUseCase<T> {

    T getMetadata(Update update) throws MetadataConversionException;
}
