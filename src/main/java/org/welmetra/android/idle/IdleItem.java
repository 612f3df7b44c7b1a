/*
 * Describes one selectable idle entry: its label, icon, launch intent, target component and
 * provider text. Items come from createResourceItem, which reads text only from resources and has
 * no component or intent, or from fromResolveInfo. fillFromResolveInfo refreshes an existing item
 * in place. A type of 0 reads the ResolveInfo's activityInfo, and any other type reads its
 * serviceInfo. Both paths load the label, falling back to the class name, plus the icon, a
 * component built from package and class name, an IDLE-action intent aimed at that component, and
 * the "roboid.idle.provider" meta-data string.
 */
package org.welmetra.android.idle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

final class IdleItem {
    /**
     * 0 selects the activity half of ResolveInfo, and every other value selects the service half,
     * both here and in fillFromResolveInfo.
     */
    int type;
    CharSequence label;
    Drawable icon;
    Intent intent;
    /**
     * This stays null for resource items, and the adapter checks for that before comparing.
     */
    ComponentName component;
    CharSequence provider;

    private IdleItem(final int type, final CharSequence label, final Drawable icon, final Intent intent, final ComponentName component, final CharSequence provider) {
        this.type = type;
        this.label = label;
        this.icon = icon;
        this.intent = intent;
        this.component = component;
        this.provider = provider;
    }

    /**
     * The explicit component means only that one class receives the IDLE action. setFlags replaces
     * all flags: NEW_TASK allows starting outside an existing activity task, and
     * EXCLUDE_FROM_RECENTS keeps the result out of the recents list.
     */
    private static Intent createIntent(final ComponentName componentName) {
        final Intent intent = new Intent("roboid.intent.action.IDLE");
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Returns null when context is null. Otherwise both texts are read from resources, and getText
     * throws Resources.NotFoundException for an unknown id.
     */
    static IdleItem createResourceItem(final Context context, final int type, final int labelId, final int providerId) {
        IdleItem idleItem = null;
        if (context != null) {
            final Resources resources = context.getResources();
            idleItem = new IdleItem(type, resources.getText(labelId), null, null, null, resources.getText(providerId));
        }
        return idleItem;
    }

    /**
     * Returns null when context or resolveInfo is null, or when the selected info is missing, or
     * its package or class name is null.
     */
    static IdleItem fromResolveInfo(final Context context, final ResolveInfo resolveInfo, final int type) {
        IdleItem idleItem = null;
        if (context != null && resolveInfo != null) {
            CharSequence label = null;
            Drawable icon = null;
            Intent intent = null;
            ComponentName componentName = null;
            CharSequence provider = null;
            // Each `break create` skips the constructor below, so idleItem stays null for
            // incomplete entries.
            create:
            {
                // type 0 entries are activities, all others are services
                if (type == 0) {
                    final ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo == null || activityInfo.packageName == null || activityInfo.name == null) {
                        break create;
                    }
                    final PackageManager packageManager = context.getPackageManager();
                    final CharSequence loadedLabel = resolveInfo.loadLabel(packageManager);
                    label = loadedLabel;
                    // If loadLabel gives null, the class name is used, so a built item always has
                    // a label.
                    if (loadedLabel == null) {
                        label = activityInfo.name;
                    }
                    icon = resolveInfo.loadIcon(packageManager);
                    componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
                    intent = createIntent(componentName);
                    String providerName;
                    if (activityInfo.metaData != null) {
                        providerName = activityInfo.metaData.getString("roboid.idle.provider");
                    } else {
                        providerName = null;
                    }
                    // A missing bundle or missing key both become an empty string, so a new item
                    // never has a null provider.
                    if (providerName == null) {
                        provider = "";
                    } else {
                        provider = providerName;
                    }
                } else {
                    final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                    if (serviceInfo == null || serviceInfo.packageName == null || serviceInfo.name == null) {
                        break create;
                    }
                    final PackageManager packageManager = context.getPackageManager();
                    final CharSequence loadedLabel = resolveInfo.loadLabel(packageManager);
                    label = loadedLabel;
                    if (loadedLabel == null) {
                        label = serviceInfo.name;
                    }
                    icon = resolveInfo.loadIcon(packageManager);
                    componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                    intent = createIntent(componentName);
                    String providerName;
                    if (serviceInfo.metaData != null) {
                        providerName = serviceInfo.metaData.getString("roboid.idle.provider");
                    } else {
                        providerName = null;
                    }
                    if (providerName == null) {
                        provider = "";
                    } else {
                        provider = providerName;
                    }
                }
                idleItem = new IdleItem(type, label, icon, intent, componentName, provider);
            }
        }
        return idleItem;
    }

    /**
     * Updates this item in place and keeps its type. It does nothing for null arguments or for an
     * info without package or class name. Unlike fromResolveInfo, provider is only overwritten
     * when meta-data exists. With no bundle the previous provider survives, for example "Acme"
     * stays "Acme". A bundle without the key yields null from getString, which then becomes "".
     */
    void fillFromResolveInfo(final Context context, final ResolveInfo resolveInfo) {
        if (context != null && resolveInfo != null) {
            if (this.type == 0) {
                final ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo != null && activityInfo.packageName != null && activityInfo.name != null) {
                    final PackageManager packageManager = context.getPackageManager();
                    // The label is assigned first and then replaced by the class name if it came
                    // back null.
                    this.label = resolveInfo.loadLabel(packageManager);
                    if (this.label == null) {
                        this.label = activityInfo.name;
                    }
                    this.icon = resolveInfo.loadIcon(packageManager);
                    final ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
                    this.component = component;
                    this.intent = createIntent(component);
                    if (activityInfo.metaData != null) {
                        this.provider = activityInfo.metaData.getString("roboid.idle.provider");
                    }
                    if (this.provider == null) {
                        this.provider = "";
                    }
                }
            } else {
                final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                if (serviceInfo != null && serviceInfo.packageName != null && serviceInfo.name != null) {
                    final PackageManager packageManager = context.getPackageManager();
                    this.label = resolveInfo.loadLabel(packageManager);
                    if (this.label == null) {
                        this.label = serviceInfo.name;
                    }
                    this.icon = resolveInfo.loadIcon(packageManager);
                    final ComponentName component = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                    this.component = component;
                    this.intent = createIntent(component);
                    if (serviceInfo.metaData != null) {
                        this.provider = serviceInfo.metaData.getString("roboid.idle.provider");
                    }
                    if (this.provider == null) {
                        this.provider = "";
                    }
                }
            }
        }
    }
}
