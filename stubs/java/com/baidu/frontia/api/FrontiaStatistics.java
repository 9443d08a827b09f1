/*
 * Stand-in for Baidu Frontia's statistics client (the service can't be had here). The game only
 * declares a field of this type.
 */
package com.baidu.frontia.api;

public class FrontiaStatistics {
}
