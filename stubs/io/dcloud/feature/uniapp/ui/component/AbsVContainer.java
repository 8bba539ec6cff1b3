// Stand-in for the uni-app runtime (not served by any registry): a component's parent container.
package io.dcloud.feature.uniapp.ui.component;

public abstract class AbsVContainer {
}
