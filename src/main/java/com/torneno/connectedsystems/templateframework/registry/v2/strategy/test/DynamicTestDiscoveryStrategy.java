/*
 * Lets callers push connected system descriptors into registered listeners, or pull them out
 * again, while the program runs. Every add overload turns its input into a list of
 * ConnectedSystemDescriptor and ends in acceptEnabled. Every remove overload reduces its input to
 * template id strings and ends in acceptDisabled. Both paths go through forEachListener, which
 * reads the feature toggle on each call. A listener therefore only sees updates made after it was
 * registered with addListener, and only while the toggle is on.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.SingleToMultiConnectedSystemTemplateDescriptorMapper;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DynamicDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Implementation of DiscoveryStrategy allowing for explicit addition and removal of templates or template ids.
 *
 * Only enabled if feature toggle is set
 */
public class DynamicTestDiscoveryStrategy implements DynamicDiscoveryStrategy {
  /**
   * A concurrent queue lets listeners be registered while another thread is iterating. Its
   * iterator is weakly consistent, so a listener added during a notification may or may not
   * receive that update.
   */
  private final ConcurrentLinkedQueue<UpdateCallback> listeners = new ConcurrentLinkedQueue<>();
  private final ConnectedSystemFeatureToggles featureToggles;

  public DynamicTestDiscoveryStrategy(ConnectedSystemFeatureToggles featureToggles) {
    this.featureToggles = featureToggles;
  }

  @Override
  public void addListener(UpdateCallback updateListener) {
    listeners.add(updateListener);
  }

  @Override
  public List<ConnectedSystemDescriptor> getTemplatesForRegistration() {
    // Always return no templates for discovery strategy because we enable loading templates dynamically
    return Collections.emptyList();
  }

  public void add(List<ConnectedSystemDescriptor> csDescriptors) {
    forEachListener(listener -> listener.acceptEnabled(this, csDescriptors));
  }

  public void add(ConnectedSystemDescriptor csDescriptor) {
    add(Collections.singletonList(csDescriptor));
  }

  /**
   * Each legacy single-template descriptor is converted by a fresh mapper, so listeners only
   * receive ConnectedSystemDescriptor instances. Called with no arguments, it still sends an empty
   * list to every listener.
   */
  public void add(LegacySingleConnectedSystemTemplateDescriptor... connectedSystemDescriptors) {
    SingleToMultiConnectedSystemTemplateDescriptorMapper mapper = new SingleToMultiConnectedSystemTemplateDescriptorMapper();
    List<ConnectedSystemDescriptor> descriptors = Arrays.stream(connectedSystemDescriptors)
        .map(mapper::mapDescriptor)
        .collect(Collectors.toList());
    add(descriptors);
  }

  public void add(LegacySingleConnectedSystemTemplateDescriptor connectedSystemDescriptor) {
    // The explicit array is needed: a plain add(connectedSystemDescriptor) would resolve to this
    // same non-varargs overload and recurse forever.
    add(new LegacySingleConnectedSystemTemplateDescriptor[]{connectedSystemDescriptor});
  }

  /**
   * Removal carries only the string form of each template id. Duplicate descriptors are passed
   * through as repeated ids.
   */
  public void remove(ConnectedSystemDescriptor... csDescriptors) {
    List<String> ids = Arrays.stream(csDescriptors)
        .map(d -> d.getTemplateId().toString())
        .collect(Collectors.toList());
    removeByIds(ids);
  }

  public void remove(LegacySingleConnectedSystemTemplateDescriptor... csDescriptors) {
    List<String> ids = Arrays.stream(csDescriptors)
        .map(d -> d.getTemplateId().toString())
        .collect(Collectors.toList());
    removeByIds(ids);
  }

  public void remove(String connectedSystemTemplateId) {
    removeByIds(Collections.singletonList(connectedSystemTemplateId));
  }

  private void removeByIds(List<String> ids) {
    forEachListener(listener -> listener.acceptDisabled(this, ids));
  }

  private void forEachListener(Consumer<UpdateCallback> consumer) {
    // The toggle is read on every notification rather than at construction, so changing it affects
    // the next add or remove. While it is off, updates are dropped, not queued for later.
    if (this.featureToggles.isCstfTestEnabled()) {
      for (UpdateCallback listener : listeners) {
        consumer.accept(listener);
      }
    }
  }
}
