/*
 * Copies how the ad reacts to a tap: the interaction type, the floating layer style, and the
 * deeplink and landing URLs.
 */
package com.tapsdk.tapad.model.entities;

public class InteractionInfo {
    // 1: 下载 App
    public final int interactionType;
    public final int floatingLayerStyle;
    public final String deeplinkUrl;
    public final String landingUrl;

    public InteractionInfo(TapAdResp.InteractionInfo interaction) {
        interactionType = interaction.getInteractionType();
        floatingLayerStyle = interaction.getFloatingLayerStyle();
        deeplinkUrl = interaction.getDeeplinkUrl();
        landingUrl = interaction.getLandingUrl();
    }
}
