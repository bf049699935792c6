// Stand-in for the Paper server, the host that loads the plugin: no world and no network. It loads
// the plugin jar as Paper does (plugin.yml's main class and commands, data folder plugins/<name>/),
// enables it and reads lines from standard input, so that a person can play the players:
//   join <name> [op]            a player joins; an op has every permission, another player none
//   <name>: <chat or /command>  the player chats or runs a command
//   console: <command>          the console runs a command
//   click <name> <slot> [right] the player clicks a slot of the inventory that it has open
//   tab <name> <command line>   the completions for a partly typed command
//   stop                        disables the plugin and exits
// It prints every message a player gets, with the command behind each clickable part, an opened
// inventory slot by slot, every command run and the plugin's log.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");

    private final File pluginsFolder;
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService chatThreads = Executors.newCachedThreadPool();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Object, Method>> handlers = new CopyOnWriteArrayList<>();
    /** The command lines that the console ran, in order. */
    public final List<String> dispatched = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(Component message) { System.out.println("[to CONSOLE] " + render(message)); }
    };
    private JavaPlugin plugin;
    private boolean enabled;

    public ConsoleServer(File root) {
        this.pluginsFolder = new File(root, "plugins");
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        ConsoleServer server = new ConsoleServer(new File(args.length > 1 ? args[1] : "."));
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, ConsoleServer.class.getClassLoader()));
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) server.input(line.stripLeading());
        }
        server.disable();
        System.exit(0);
    }

    /** Reads plugin.yml from the plugin's class loader, declares its commands and builds its main class. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, PluginCommand> declared = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> map) map.forEach((name, spec) -> {
            List<String> aliases = spec instanceof Map<?, ?> s && s.get("aliases") instanceof List<?> list
                    ? list.stream().map(String::valueOf).toList() : List.of();
            PluginCommand command = new PluginCommand(String.valueOf(name));
            declared.put(command.getName(), command);
            commands.put(command.getName(), command);
            aliases.forEach(alias -> commands.put(alias, command));
        });
        String name = String.valueOf(description.get("name"));
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), declared);
        return plugin;
    }

    public void enable() {
        onMain(() -> {
            LOG.info("Enabling " + plugin.getName());
            enabled = true;
            plugin.onEnable();
            return null;
        });
    }

    public void disable() {
        onMain(() -> {
            disablePlugin(plugin);
            return null;
        });
        mainThread.shutdown();
        chatThreads.shutdown();
    }

    /** One line of the console, as a person types it. */
    public void input(String line) {
        String[] words = line.split("\\s+");
        int colon = line.indexOf(": ");
        switch (words[0]) {
            case "join" -> {
                StandInPlayer player = new StandInPlayer(words[1], words.length > 2 && words[2].equals("op"));
                players.put(words[1].toLowerCase(), player);
                LOG.info(words[1] + " joined the game" + (player.op ? " (op)" : ""));
            }
            case "click" -> {
                StandInPlayer player = player(words[1]);
                if (player.open == null) LOG.info(words[1] + " has no inventory open");
                else onMain(() -> callEvent(new InventoryClickEvent(player, player.open, Integer.parseInt(words[2]),
                        words.length > 3 && words[3].equals("right"))));
            }
            case "tab" -> LOG.info("Completions: " + tabComplete(player(words[1]), line.substring(line.indexOf('/') + 1)));
            default -> {
                if (colon < 0) {
                    LOG.info("Unknown input. Try: join <name> [op], <name>: <text or /command>, console: <command>, click <name> <slot> [right], tab <name> <command>, stop");
                    return;
                }
                String text = line.substring(colon + 2);
                if (line.startsWith("console:")) onMain(() -> dispatchCommand(console, text));
                else chat(player(line.substring(0, colon)), text);
            }
        }
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException("No player " + name + " has joined");
        return player;
    }

    private void chat(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            onMain(() -> dispatchCommand(player, text.substring(1)));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        try {
            chatThreads.submit(() -> callEvent(event)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Unlike Bukkit, which sends the event's message after handlers may have changed it, in
        // the event's format and only to the event's recipients, this stub sends the original text
        // as "<name> text" to every joined player.
        if (event.isCancelled()) LOG.info("Chat from " + player.getName() + " was cancelled: " + text);
        else players.values().forEach(p -> p.sendMessage(Component.text("<" + player.getName() + "> " + text)));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : onMain(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    private <T> T onMain(Callable<T> task) {
        try {
            return mainThread.submit(task).get();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error on the main thread", e);
            return null;
        }
    }

    private Object callEvent(Event event) {
        // Calls handlers in the order they were registered, unlike Bukkit, which orders them by
        // the priority in @EventHandler and skips handlers marked ignoreCancelled once the event
        // is cancelled.
        for (Map.Entry<Object, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.getKey(), e);
            }
        }
        return null;
    }

    /** Renders a message as plain text, with the command behind each clickable part in brackets. */
    static String render(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(render(child)));
        if (component.clickEvent() != null) text.append("{click: ").append(component.clickEvent().value()).append("} ");
        return text.toString();
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Finds only public methods, unlike Bukkit, which also registers the listener class's
        // non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin target) {
        // Ignores the target and disables the one loaded plugin. Its listeners stay registered,
        // unlike Bukkit, which on disable also removes the plugin's listeners and cancels its
        // scheduled tasks.
        if (!enabled) return;
        enabled = false;
        LOG.info("Disabling " + target.getName());
        plugin.onDisable();
    }

    @Override
    public void runTask(Plugin owner, Runnable task) {
        mainThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Task of " + owner.getName() + " failed", e);
            }
        });
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        LOG.info(sender.getName() + " issued server command: /" + commandLine);
        if (sender == console) dispatched.add(commandLine);
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return false;
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing /" + commandLine, e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public CommandSender getConsoleSender() { return console; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : () -> null;
    }

    /** A player played from the console; offline-mode UUID from its name. */
    public static class StandInPlayer implements Player {
        private final String name;
        private final UUID id;
        private final boolean op;
        private Inventory open;
        /** Every message this player got, as rendered text. */
        public final List<String> received = new CopyOnWriteArrayList<>();

        StandInPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isOnline() { return true; }
        /**
         * Gives every permission to an op and none to anyone else, unlike Bukkit, where a player
         * who is not an op still has each permission whose default is true.
         */
        @Override public boolean hasPermission(String permission) { return op; }

        @Override
        public void sendMessage(Component message) {
            String text = render(message);
            received.add(text);
            System.out.println("[to " + name + "] " + text);
        }

        @Override
        public void openInventory(Inventory inventory) {
            open = inventory;
            StringBuilder view = new StringBuilder("[" + name + " opens] " + render(inventory.getTitle()));
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item == null) continue;
                view.append("\n  slot ").append(slot).append(": ").append(render(item.getItemMeta().displayName()));
                item.getItemMeta().lore().forEach(line -> view.append("\n      ").append(render(line)));
            }
            received.add(view.toString());
            System.out.println(view);
        }
    }
}
