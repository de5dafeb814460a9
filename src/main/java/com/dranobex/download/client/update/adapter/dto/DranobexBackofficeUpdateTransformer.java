/*
 * Turns an update received from the back office into the domain Update for a given product. It
 * reuses the stored update with the same product code and id when one exists, and otherwise
 * creates a fresh one. The back-office values, the source and the product are then applied to the
 * result in both cases.
 */
package com.dranobex.download.client.update.adapter.dto;

import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DranobexBackofficeUpdateTransformer {

    private UpdateRepository updateRepository;

    @Autowired
    private DranobexBackofficeUpdateTransformer(UpdateRepository updateRepository) {
        this.updateRepository = updateRepository;
    }

    public Update transform(DranobexBackofficeUpdate dranobexBackofficeUpdate, Product product) {
        Update update = updateRepository.findUpdateById(product.getProductCode(), dranobexBackofficeUpdate.id());
        // The NEW status, visibility and silent-installation defaults are applied only when
        // nothing was found, so a stored update's status and visibility are not reset by this
        // method.
        if (update == null) {
            update = new Update();
            update.setStatus(Status.NEW);
            update.setVisible(true);
            //new updates default to silent installation
            update.getInstaller().setSilentInstallationEnabled(true);
        }

        update.setValuesFromDranobexBackofficeUpdate(dranobexBackofficeUpdate);
        update.setSource(NotificationSource.DRANOBEX);
        update.setProduct(product);

        return update;
    }

}
