/*
 * State-machine contract in which each event method returns the state that handles the next event.
 */
package com.microsoft.azure.engagement.service;

interface StateTransition {

    StateTransition reset();

    StateTransition transition(GeoLocation geoLocation, String timeZoneId);

    StateTransition flush();

    StateTransition retry();

    StateTransition cancel();

    StateTransition finish();
}
