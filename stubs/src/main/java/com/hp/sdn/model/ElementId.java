// Stand-in for the SDN controller's ElementId model type (the controller cannot be had here).
package com.hp.sdn.model;

/**
 * The id of a network element.
 */
public interface ElementId {
}
