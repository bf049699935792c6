/*
 * Starts and stops the moderation plugin and holds the one set of configuration, database and
 * service objects that commands and listeners reach through its getters. onEnable loads
 * configuration first and disables the plugin if that throws. Only after that does it open the
 * database, build the services, register the chat and review-GUI listeners and bind the
 * aimoderator and ai commands. onDisable closes the database if one was created.
 */
package com.rennolin.aimoderator;

import com.rennolin.aimoderator.command.AIQuestionCommand;
import com.rennolin.aimoderator.command.MainCommand;
import com.rennolin.aimoderator.config.ConfigManager;
import com.rennolin.aimoderator.gui.ReviewGUI;
import com.rennolin.aimoderator.listener.ChatListener;
import com.rennolin.aimoderator.service.AIService;
import com.rennolin.aimoderator.service.CommandApprovalManager;
import com.rennolin.aimoderator.service.DatabaseService;
import com.rennolin.aimoderator.service.DiscordService;
import com.rennolin.aimoderator.service.ModerationService;
import com.rennolin.aimoderator.service.PunishmentService;
import com.rennolin.aimoderator.service.ReviewService;
import com.rennolin.aimoderator.service.StaffActionManager;
import com.rennolin.aimoderator.service.TechnicalAIService;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class AIModerator extends JavaPlugin {

    /**
     * Set at the start of onEnable and never cleared, so static callers get this plugin even when
     * enabling aborted, while the service fields are still null.
     */
    private static AIModerator instance;
    private ConfigManager configManager;
    private DatabaseService databaseService;
    private AIService aiService;
    private TechnicalAIService technicalAIService;
    private CommandApprovalManager commandApprovalManager;
    private PunishmentService punishmentService;
    private DiscordService discordService;
    private ReviewService reviewService;
    private StaffActionManager staffActionManager;
    private ModerationService moderationService;

    @Override
    public void onEnable() {
        // Assigned before anything else so that code run during the rest of startup can already
        // reach the plugin through getInstance.
        instance = this;

        try {
            configManager = new ConfigManager(this);
            configManager.loadConfigs();
            getLogger().info("Configurations loaded successfully.");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Could not load configurations!", e);
            // Returning here leaves the database and every service unset, which is why onDisable
            // checks databaseService for null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        databaseService = new DatabaseService(this);
        databaseService.init();

        aiService = new AIService(this);

        punishmentService = new PunishmentService(this);
        discordService = new DiscordService(this);
        reviewService = new ReviewService(this);
        staffActionManager = new StaffActionManager(this);
        commandApprovalManager = new CommandApprovalManager(this);
        technicalAIService = new TechnicalAIService(this);
        // ModerationService receives the very instances built just above, so it and the plugin
        // share one AI, punishment, Discord, review and staff-action object. Staff actions are
        // reached only through it, as no getter here returns them.
        moderationService = new ModerationService(this, aiService, punishmentService, discordService, reviewService, staffActionManager);

        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new ReviewGUI(this), this);

        // One MainCommand object serves as both executor and tab completer for aimoderator.
        MainCommand mainCommand = new MainCommand(this);
        getCommand("aimoderator").setExecutor(mainCommand);
        getCommand("aimoderator").setTabCompleter(mainCommand);
        getCommand("ai").setExecutor(new AIQuestionCommand(this));
        
        getLogger().info("AI-Moderator has been enabled!");
    }

    @Override
    public void onDisable() {
        if (databaseService != null) {
            databaseService.close();
        }
        getLogger().info("AI-Moderator has been disabled!");
    }

    public static AIModerator getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseService getDatabaseService() {
        return databaseService;
    }

    public AIService getAiService() {
        return aiService;
    }

    public PunishmentService getPunishmentService() {
        return punishmentService;
    }

    public ModerationService getModerationService() {
        return moderationService;
    }
    
    public TechnicalAIService getTechnicalAIService() {
        return technicalAIService;
    }
    
    public CommandApprovalManager getCommandApprovalManager() {
        return commandApprovalManager;
    }
}
