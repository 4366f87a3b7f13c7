/*
 * Base for providers that answer synchronously through UniqueIdProvider.getUniqueId.
 */
package com.fenvabex.auid.idprovider

abstract class HardwareIdProvider : UniqueIdProvider {
}
