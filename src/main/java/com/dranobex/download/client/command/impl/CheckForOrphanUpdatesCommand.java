/*
 * Disables updates that belong to products which are no longer enabled. It gathers the disabled
 * products into a set. It then keeps the active updates that are not installed and whose product
 * is in that set, and passes them to disableUpdates in a single call with the flag false.
 * Installed updates of disabled products stay active. Any exception makes the command return
 * false.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckForOrphanUpdatesCommand extends Command<Boolean, Boolean>{

    private static final Logger logger = LoggerFactory.getLogger(CheckForOrphanUpdatesCommand.class);

    private UpdateRepository updateRepository;

    private ProductRepository productRepository;

    @Autowired
    public CheckForOrphanUpdatesCommand(UpdateRepository updateRepository, ProductRepository productRepository) {
        this.updateRepository = updateRepository;
        this.productRepository = productRepository;
    }

    @Override
    protected boolean canExecute(Boolean argument) {
        return true;
    }

    @Override
    protected Boolean doExecute(Boolean argument) {
        boolean success = false;
        logger.debug("CheckForOrphanUpdatesCommand started");
        try {
            // Set membership depends on Product's equals and hashCode matching the instance
            // returned by Update.getProduct().
            Set<Product> disabledProducts = productRepository.findAll().stream()
                    .filter(p -> !p.isEnabled()).collect(Collectors.toSet());

            List<Update> updatesToBeDisabled = updateRepository.findActive().stream()
                    .filter( u -> !u.isInstalled() && disabledProducts.contains(u.getProduct()))
                    .collect(Collectors.toList());

            // With nothing to disable, no repository write happens and the command still returns
            // true.
            if (!updatesToBeDisabled.isEmpty()) {
                logger.debug("{} orphan package updates.", updatesToBeDisabled.size());

                updateRepository.disableUpdates(updatesToBeDisabled, false);
            }

            success = true;
        } catch (Exception e) {
            logger.error("Error to check for orphan package updates", e);
        }

        logger.debug("CheckForOrphanUpdatesCommand finished - success: {}", success);

        return success;
    }
}
