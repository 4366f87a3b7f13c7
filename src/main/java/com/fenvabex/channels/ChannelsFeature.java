package com.fenvabex.channels;

/**
 * The game's feature switch, the bean of assets/game_switch.json; the defaults hold until that
 * file has been read.
 */
public class ChannelsFeature {

    /** Whether the "More games" entry is offered. */
    public boolean moreGame;
    /** Whether the gift code entry is offered. */
    public boolean giftCode = true;
    /** Whether the rate prompt is offered. */
    public boolean rate = true;
}
