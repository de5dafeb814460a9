/*
 * Decides whether a device meets every condition sent by the back office. isValidForDevice streams
 * the list and requires each condition to pass. isValid dispatches on the condition's
 * pdcIdentifier to one of seven injected ClientCondition checkers and passes the condition's
 * parameters on unchanged. The file, product and registry-key checkers also serve a negated
 * identifier by inverting their result. Identifiers that match no case count as valid, so they
 * never cause a device to be rejected.
 */
package com.dranobex.download.client.conditions.application.service;

import com.dranobex.download.client.conditions.adapter.dto.DranobexBackofficeClientCondition;
import com.dranobex.download.client.conditions.application.port.in.CheckClientConditionsUseCase;
import com.dranobex.download.client.conditions.domain.ClientCondition;
import com.dranobex.download.client.conditions.domain.ClientConditionConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckClientConditionsService implements CheckClientConditionsUseCase {

    /**
     * Each field holds the checker for one family of identifiers in isValid. The negated
     * identifiers reuse the same field instead of having their own checker.
     */
    private ClientCondition diskSpaceClientCondition;
    private ClientCondition fileExistsClientCondition;
    private ClientCondition productInstalledClientCondition;
    private ClientCondition registryKeyExistsClientCondition;
    private ClientCondition registryKeyHasValueClientCondition;
    private ClientCondition windowsArchitectureClientCondition;
    private ClientCondition windowsVersionClientCondition;


    @Autowired
    public CheckClientConditionsService(
            ClientCondition diskSpaceClientCondition,
            ClientCondition fileExistsClientCondition,
            ClientCondition productInstalledClientCondition,
            ClientCondition registryKeyExistsClientCondition,
            ClientCondition registryKeyHasValueClientCondition,
            ClientCondition windowsArchitectureClientCondition,
            ClientCondition windowsVersionClientCondition
    ) {
        this.diskSpaceClientCondition = diskSpaceClientCondition;
        this.fileExistsClientCondition = fileExistsClientCondition;
        this.productInstalledClientCondition = productInstalledClientCondition;
        this.registryKeyExistsClientCondition = registryKeyExistsClientCondition;
        this.registryKeyHasValueClientCondition = registryKeyHasValueClientCondition;
        this.windowsArchitectureClientCondition = windowsArchitectureClientCondition;
        this.windowsVersionClientCondition = windowsVersionClientCondition;
    }

    @Override
    public boolean isValidForDevice(List<DranobexBackofficeClientCondition> clientConditions) {
        // allMatch stops at the first failing condition, so later checkers are not run, and an
        // empty list returns true. Example: for DISK_SPACE passing, FILE_EXISTS failing, then
        // WIN_VERSION, the result is false and WIN_VERSION is never evaluated.
        return clientConditions.stream().allMatch(condition -> isValid(condition));
    }

    private boolean isValid(DranobexBackofficeClientCondition condition) {
        boolean valid;
        // A switch on a String throws NullPointerException when pdcIdentifier is null. The case
        // labels must be compile-time constants, which ClientConditionConstants supplies.
        switch (condition.pdcIdentifier()) {
            case ClientConditionConstants.DISK_SPACE:
                valid = diskSpaceClientCondition.isValid(condition.parameters());
                break;
            case ClientConditionConstants.FILE_EXISTS:
                valid = fileExistsClientCondition.isValid(condition.parameters());
                break;
            // The file-exists checker's result is inverted here, so a missing file passes and an
            // existing file fails. The two registry and product negations below follow the same
            // pattern.
            case ClientConditionConstants.FILE_DOES_NOT_EXIST:
                valid = !fileExistsClientCondition.isValid(condition.parameters());
                break;
            case ClientConditionConstants.PRODUCT_INSTALLED:
                valid = productInstalledClientCondition.isValid(condition.parameters());
                break;
            case ClientConditionConstants.PRODUCT_NOT_INSTALLED:
                valid = !productInstalledClientCondition.isValid(condition.parameters());
                break;
            case ClientConditionConstants.REGISTRY_KEY_EXISTS:
                valid = registryKeyExistsClientCondition.isValid(condition.parameters());
                break;
            case ClientConditionConstants.REGISTRY_KEY_DOES_NOT_EXIST:
                valid = !registryKeyExistsClientCondition.isValid(condition.parameters());
                break;
            case ClientConditionConstants.REGISTRY_KEY_HAS_VALUE:
                valid = registryKeyHasValueClientCondition.isValid(condition.parameters());
                break;
            case ClientConditionConstants.WIN_ARCH:
                valid = windowsArchitectureClientCondition.isValid(condition.parameters());
                break;
            case ClientConditionConstants.WIN_VERSION:
                valid = windowsVersionClientCondition.isValid(condition.parameters());
                break;
            // An unrecognised identifier passes rather than fails, so allMatch in effect ignores
            // it.
            default:
                valid = true;
        }
        return valid;
    }
}
