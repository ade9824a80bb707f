// Stand-in for the gateway (the host that loads the driver): the contexts it hands a device.
package com.garvozo.ignition.gateway

import com.garvozo.ignition.gateway.redundancy.RedundancyManager
import java.nio.file.Path

class GatewayContext(val redundancyManager: RedundancyManager)

/**
 * What the gateway hands a device: the gateway's context and the folder the device keeps its
 * files in.
 */
class DeviceContext(val gatewayContext: GatewayContext, val deviceFolderPath: Path)
