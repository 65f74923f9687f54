package com.elvalio.kit.commerce;

/**
 * One item of the store's inventory, as handed to DigifitBillingListener.onQueryInventoryComplete.
 */
public class DigifitBillingItem {
}
