/*
 * A rule joins a Selector that decides applicability with the strategy that merges.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.builder;

public interface MergeRule extends Selector, MergeStrategy {}
