package com.rennolin.aimoderator.model;

import java.util.UUID;

/**
 * A message the AI flagged, waiting for a staff decision.
 */
public record FlaggedIncident(UUID playerUuid, String playerName, String message, String category, double score, String reason) {}
