package com.pelviza.xbna.app.models.action;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConfigurationProfile;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.NetworkRoute;
import com.pelviza.xbna.app.models.ProgrammingStatus;
import com.pelviza.xbna.app.models.ProgrammingTask;
import com.pelviza.xbna.app.models.RouteDiscoverer;
import com.pelviza.xbna.app.utils.NetworkUtils;
import com.pelviza.xbna.app.utils.TimeUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.network.core.model.Connection;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This class represents the 'Configure Network' action.
 */
@SuppressWarnings("restriction")
public class ConfigureNetworkAction extends AbstractNetworkAction {

    //------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------- Parameters ----------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    private static final String ID_PARAMETER = "ID";
    private static final String HP_PARAMETER = "HP";
    private static final String CH_PARAMETER = "CH";
    private static final String SC_PARAMETER = "SC";
    private static final String CM_PARAMETER = "CM";
    private static final String EE_PARAMETER = "EE";
    private static final String KY_PARAMETER = "KY";
    private static final String EO_PARAMETER = "EO";
    private static final String OP_PARAMETER = "OP";

    /**
     * The network-relevant AT commands; a profile containing any of them (outside the ZigBee ID
     * and SC special cases) is treated as changing the network. OP is absent on purpose: it is
     * only read from the local device to compare against a profile's ID.
     */
    public static final List<String> NETWORK_PARAMETERS = Collections.unmodifiableList(
            Arrays.asList(ID_PARAMETER, HP_PARAMETER, CH_PARAMETER, SC_PARAMETER, CM_PARAMETER, EE_PARAMETER, KY_PARAMETER, EO_PARAMETER)
    );

    //------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------- Variables -----------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    /** The list of programming tasks. */
    private List<ProgrammingTask> tasks = new ArrayList<>();

    /** The configuration profiles. */
    private ObservableList<ConfigurationProfile> profiles;

    /** The list of prepared devices. */
    private List<NetworkDevice> preparedDevices = new ArrayList<>();

    /** The list of target devices. */
    private List<NetworkDevice> targetDevices = new ArrayList<>();

    /** List of AUTO-TEMP devices. These are devices that, in a ZigBee network, do not have a manual route configuration assigned. */
    private List<NetworkDevice> devicesWithoutManualRoutesTemp = new ArrayList<>();

    /** Temporary variable to store the device in the routes which could not be resolved by algorithm of the route obsolescence detection. */
    private NetworkDevice temporaryTargetDevice;

    /** The list of all network routes. */
    private List<NetworkRoute> routes = new ArrayList<>();

    /** The route to the coordinator. */
    private NetworkRoute coordinatorRoute;

    /** The local XBee device instance. */
    private XBeeDevice localDevice;

    /** Tracks the index of the programming task. */
    private int taskIndex = 0;

    /** The central node for processing events. */
    private IEventBroker eventBroker;

    /** Boolean flag to indicate if the programming is paused. */
    private boolean paused = false;

    /** Boolean flag to apply a secure update. */
    private boolean applySecureUpdate = false;

    /** Boolean flag to store question result. */
    private boolean questionResult = false;

    /** Boolean flag to know if the question has already been responded. */
    private boolean questionResponded = false;

    /** The error message. */
    private String errorMessage = "";

    /** Reference to the last thrown exception. */
    private Throwable lastException;

    /** The timestamp needed to calculate the programming time. */
    private long startProgrammingTime;

    //------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------- Constructors --------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Class constructor. Instantiates a new {@code ConfigureNetworkAction}.
     */
    public ConfigureNetworkAction() {
        super(ACTION_CONFIGURE);

        // The event broker is looked up once, from the add-on's Eclipse context.
        eventBroker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
    }

    //------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------- Override methods ----------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                executeNextProgrammingTask();
                return null;
            }
        };
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.xbna.app.models.action.AbstractNetworkAction#startAction()
     */
    @Override
    public void startAction() {
        paused = false;

        // Initialize the start programming time.
        startProgrammingTime = System.currentTimeMillis();

        AppLogger.logDebug("Starting programming process.", getClass());
        super.startAction();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.xbna.app.models.action.AbstractNetworkAction#pauseAction()
     */
    @Override
    public void pauseAction() {
        pauseAction(null);
    }

    /**
     * Pauses the current running process.
     *
     * Waits until the running task finishes and then disconnects the local XBee.
     *
     * @param stage The stage of a previous dlg.
     */
    public void pauseAction(Stage stage) {
        AppLogger.logDebug("Pausing programming process.", getClass());

        super.pauseAction();
        paused = true;

        // Wait until the current task finishes, then disconnect the local XBee.
        Service<Void> pauseService = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {

                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        while (isRunning) Thread.sleep(500);
                        XBNAAddon.getLocalXBee().disconnect();
                        return null;
                    }
                };
            }
        };

        pauseService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {

                AppLogger.logDebug("Programming process: Paused.", getClass());

                eventBroker.send("PROGRAMMING_PAUSED", null);
            }
        });

        // Without a stage, the progress dialog is attached to the main stage.
        if (stage == null) {
            XBNAAddon.createProgressDialog(pauseService, XBNAAddon.getMainStage(), XBNAAddon.getBundle().getString("update.pausing_title"),
                    XBNAAddon.getBundle().getString("update.pausing_message"));
        } else {
            XBNAAddon.createProgressDialog(pauseService, stage, XBNAAddon.getBundle().getString("update.pausing_title"),
                    XBNAAddon.getBundle().getString("update.pausing_message"));
        }

        pauseService.start();

    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.xbna.app.models.action.AbstractNetworkAction#resumeAction()
     */
    @Override
    public void resumeAction() {
        paused = false;

        AppLogger.logDebug("Resuming programming process.", getClass());
        super.resumeAction();
    }

    /**
     * Prepares the update process.
     */
    public void prepareUpdateProcess() {
        AppLogger.logDebug("Preparing update process.", getClass());

        // Initialize variables.
        profiles = XBNAAddon.getConfigurationProfiles();
        localDevice = XBNAAddon.getLocalXBee();

        applySecureUpdate = false;
        preparedDevices = NetworkUtils.getPreparedDevices();

        Service<Void> service = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {

                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // Verify the profiles to ensure the network won't be unusable.
                        if (!verifyProfiles()) {
                            AppLogger.logError("Error verifying the profiles.", getClass());
                            errorMessage = XBNAAddon.getBundle().getString("error.preparation.network.profiles_message");
                            showAlgorithmQuestion();

                            // Check if the user decides to abort the process.
                            if (!questionResult)
                                return null;
                        }

                        // Avoid checking routes if no secure update is needed.
                        if (applySecureUpdate) {
                            boolean upToDate;
                            int remainingTries;

                            // Check if the local device is a router.
                            if (localDevice.getDeviceType() != XBeeDeviceType.ROUTER) {
                                errorMessage = XBNAAddon.getBundle().getString("error.preparation.network.non_router_message");
                                AppLogger.logError("Error: local device is not a router.", getClass());
                                return null;
                            }

                            // Before get routes configure S2B node as an aggregator node.
                            if (NetworkUtils.isS2B(localDevice))
                                NetworkUtils.configureLocalAsAggregator(true);

                            // Generate all the target devices from all profiles.
                            targetDevices.clear();
                            for (ConfigurationProfile profile : profiles) {
                                List<NetworkDevice> profileTargets = profile.getTargetDevices();
                                for (NetworkDevice device : profileTargets) {
                                    if (!targetDevices.contains(device))
                                        targetDevices.add(device);
                                }
                            }

                            upToDate = false;

                            // Verify all routes are up to date. Try up to 3 times.
                            remainingTries = 3;
                            // Rediscovery can itself change other routes, so verification is
                            // repeated up to 3 times. It stops early once a pass reports
                            // everything up to date.
                            while (!upToDate && remainingTries > 0) {
                                upToDate = verifyTargetRoutesAreUpToDate();
                                remainingTries--;
                            }

                            // After getting all routes, remove the local device as aggregator.
                            if (NetworkUtils.isS2B(localDevice))
                                NetworkUtils.configureLocalAsAggregator(false);

                            // If there are still obsolete routes, notify the user.
                            if (!upToDate) {
                                AppLogger.logError("Error discovering routes.", getClass());
                                errorMessage = MessageFormat.format(XBNAAddon.getBundle().
                                        getString("error.preparation.network.routes_message"), temporaryTargetDevice.getMacAddress());
                                showAlgorithmQuestion();
                                // Check if the user decide to abort the process.
                                if (!questionResult)
                                    return null;
                            }
                        }

                        // Generate the programming tasks.
                        if (!generateProgrammingTasks()) {
                            errorMessage = XBNAAddon.getBundle().getString("error.preparation.network.tasks_message");
                            if (lastException == null)
                                AppLogger.logError("Error generating the programming tasks.", getClass());
                            else {
                                AppLogger.logError(String.format("Error generating the programming tasks: %s.", lastException.getMessage()), lastException, getClass());
                                lastException = null;
                            }

                            return null;
                        }

                        // Obtain the coordinator route.
                        coordinatorRoute = XBNAAddon.getCoordinatorRoute();

                        // Prioritize the programming tasks.
                        prioritizeTasks();

                        // Update the list of remote devices without a manual route assignation.
                        ObservableList<NetworkDevice> profileTargetDevices = XBNAAddon.getDevicesWithoutManualRoute();
                        // The shared list is cleared before refilling, so it reflects only this
                        // preparation.
                        profileTargetDevices.clear();

                        // In a secure update, only auto-temp devices and end devices are listed as
                        // having no manual route. Otherwise every target is listed.
                        if (applySecureUpdate) {
                            // Add all the auto-temp devices we have obtained.
                            profileTargetDevices.addAll(devicesWithoutManualRoutesTemp);

                            // Add also the end devices as they have no route.
                            for (NetworkDevice target : targetDevices) {
                                if (target.getRole().getDeviceType() == XBeeDeviceType.END_DEVICE)
                                    profileTargetDevices.add(target);
                            }
                        } else {
                            profileTargetDevices.addAll(targetDevices);
                        }

                    // An empty errorMessage is the only signal of success that the succeeded
                    // handler reads.
                    errorMessage  = "";
                    return null;
                    }
                };
            }
        };

        service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

            @Override public void handle(WorkerStateEvent t) {
                // Success is decided by errorMessage, not by the service state, because the task
                // returns normally both on success and when it aborts.
                if (errorMessage.equals("")) {
                    AppLogger.logDebug("Network preparation: Success.", getClass());

                    AppLogger.logDebug("### UPDATE ORDER ###", getClass());
                    for (ProgrammingTask task : tasks)
                        AppLogger.logDebug(String.format("\tTask %d: Update %s", tasks.indexOf(task), task.getNetworkDevice().getMacAddress()), getClass());

                    if (applySecureUpdate) {
                        AppLogger.logDebug("###### ROUTES ######", getClass());
                        for (NetworkRoute route : XBNAAddon.getNetworkRoutes()) {
                            NetworkDevice targetDevice = route.getTargetDevice();
                            if (targetDevice.getDeviceType() == XBeeDeviceType.COORDINATOR) {
                                AppLogger.logDebug(String.format("\tCoordinator route: %s", targetDevice.getMacAddress()), getClass());
                                if (coordinatorRoute != null) {
                                    for (NetworkDevice hop : coordinatorRoute.getDevicesInRoute())
                                        AppLogger.logDebug(String.format("\t--- %s", hop.getMacAddress()), getClass());
                                    continue;
                                }
                            } else {
                                AppLogger.logDebug(String.format("\tRouter route: %s", targetDevice.getMacAddress()), getClass());
                            }
                            for (NetworkDevice hop : route.getDevicesInRoute())
                                AppLogger.logDebug(String.format("\t--- %s", hop.getMacAddress()), getClass());
                        }
                    }

                    // Start programming
                    startAction();
                } else {
                    AppLogger.logDebug("Network preparation: Error.", getClass());

                    // Only display error message if user didn't answer the question with No.
                    if (!questionResponded || questionResult)
                        XBNAAddon.openError(XBNAAddon.getBundle().getString("error.preparation.network.title_error"), errorMessage);

                    finishProgrammingProcess(false);

                    errorMessage = "";
                    questionResult = false;
                    questionResponded = false;
                }
            }
        });
        service.setOnFailed(new EventHandler<WorkerStateEvent>() {

            @Override
            public void handle(WorkerStateEvent t) {
                service.getException().printStackTrace();
                AppLogger.logDebug("Network preparation: Error.", getClass());

                if (errorMessage.equals(""))
                    errorMessage = XBNAAddon.getBundle().getString("error.preparation.network.generic_message");

                XBNAAddon.openError(XBNAAddon.getBundle().getString("error.preparation.network.title_error"), errorMessage);

                errorMessage = "";
                finishProgrammingProcess(false);
            }

        });

        XBNAAddon.createProgressDialog(service, XBNAAddon.getMainStage(), XBNAAddon.getBundle().getString("prog.preparing_title"),
                XBNAAddon.getBundle().getString("prog.preparing_message"));
        service.start();
    }

    /**
     * Shows a dialog with question and wait for responds.
     */
    private void showAlgorithmQuestion() {
        // Both flags are reset first, because the busy-wait below returns as soon as
        // questionResponded is true.
        questionResponded = false;
        questionResult = false;
        // The dialog must open on the FX application thread. This background thread polls every
        // 100 ms until the answer arrives, which also means it must never be called from the FX
        // thread itself.
        Platform.runLater(() -> {
            if (XBNAAddon.openQuestion(XBNAAddon.getBundle().getString("error.preparation.network.title_question"), errorMessage)) {
                questionResult = true;
                AppLogger.logDebug("User chose to continue with the update, despite having the possibility to leave the network in an inconsistent state.", getClass());
            }

            questionResponded = true;
        });

        // Interrupts are swallowed, so this wait ends only when the dialog has been answered.
        while (!questionResponded) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Ignore.
            }
        }
    }

    /**
     * Verifies if the network will become unusable in case of updating the devices with the profiles.
     *
     * @return {@code false} if the network can become inaccessible, {@code true} otherwise.
     */
    private boolean verifyProfiles() {
        AppLogger.logDebug("Verifying profiles won't render network unusable.", getClass());
        if (willNetworkChange()) {
            // Apply a secure update for all XBee protocols except Raw 802.15.4.
            if (localDevice.getXBeeProtocol() != XBeeProtocol.RAW_802_15_4)
                applySecureUpdate = true;

            if (!willNetworkBeConsistent())
                return false;
        }
        return true;
    }

    /**
     * Check if the network will change based on network settings.
     *
     * @return {@code true} if the network will change, {@code false} otherwise.
     */
    private boolean willNetworkChange() {
        // Check if the reset settings is enabled.
        for (ConfigurationProfile xbeeProfile : profiles) {
            ArrayList<XBeeProfileSetting> settings = xbeeProfile.getProfile().getATSettings();

            // If the reset settings is enabled and there are settings. Can be assumed that configuration will change.
            if (xbeeProfile.getProfile().shouldResetSettings() && settings != null && settings.size() > 0) {
                    return true;
            }

            // If reset settings is not enabled we need to check if there is a difference in network parameters.
            for (XBeeProfileSetting setting : settings) {

                // If Protocol is ZigBee check if there are differences in OP and ID parameter.
                if (setting.getATCommand().equalsIgnoreCase(ID_PARAMETER) && localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
                    String idProfile = setting.getValue();
                    String idRead = null;

                    try {
                        idRead = localDevice.readParameter(OP_PARAMETER);
                    } catch (XBeeException e) {
                        // Nothing to read.
                    }

                    // An unreadable OP is treated as a change so that the more cautious path is
                    // taken.
                    if (idRead == null)
                        return true;

                    /* Remove all 0 in the beginning. */
                    while (idProfile.startsWith("0"))
                        idProfile = idProfile.substring(1);
                    while (idRead.startsWith("0"))
                        idRead = idRead.substring(1);

                    if (!idRead.equalsIgnoreCase(idProfile))
                        return true;
                    continue;
                }

                // If Protocol is ZigBee check if the current CH is enabled in the SC parameter.
                if (setting.getATCommand().equalsIgnoreCase(SC_PARAMETER) && localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
                    String chRead = null;
                    int ch = 0;
                    int sc = 0;

                    try {
                        chRead = localDevice.readParameter(CH_PARAMETER);
                    } catch (XBeeException e){
                        //Ignore
                    }

                    if(chRead == null){
                        return true;
                    }
                    try {
                        // CH and SC are parsed as hexadecimal strings. A value that does not parse
                        // counts as a network change rather than aborting the check.
                        ch = Integer.valueOf(chRead, 16);
                        sc = Integer.valueOf(setting.getValue(), 16);
                    } catch (NumberFormatException e){
                        return true;
                    }

                    // SC is a channel mask whose bit 0 corresponds to channel 0x0B, so the current
                    // channel maps to bit (CH - 0x0B). Example: CH = 0x0F tests bit 4, so SC =
                    // 0x10 keeps the channel while SC = 0x01 does not. A CH below 0x0B gives a
                    // negative bit index.
                    if(!ByteUtils.isBitEnabled(sc, ch - 0x0B))
                        return true;
                    continue;
                }

                // If reset settings is not enabled check if there is some network parameter in the profile.
                if (isNetworkSetting(setting.getATCommand()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given command is a network parameter.
     *
     * @param command The XBee AT command.
     *
     * @return {@code true} if the command is a network parameter, {@code false} otherwise.
     */
    private boolean isNetworkSetting(String command) {
        if (NETWORK_PARAMETERS.contains(command))
            return true;
        return false;
    }

    /**
     * Verifies that the network configuration (PAN ID, Channel, Security) is valid.
     *
     * @return {@code true} if the network will be consistent, {@code false} otherwise.
     */
    private boolean willNetworkBeConsistent() {
        int changedSettings = 0;
        int appliedSettings = 0;
        for (String setting : NETWORK_PARAMETERS) {
            if (isSettingChanged(setting))
                changedSettings++;
            else
                continue;
            // Every changed setting is checked with the same device-count comparison, so this
            // returns true only if prepared devices equal distinct targets, or if no network
            // setting changes at all.
            if (isSettingAppliedCorrectly(setting))
                appliedSettings++;
        }

        // Compare changed settings of profiles with applied devices.
        if (changedSettings == appliedSettings)
            return true;
        return false;
    }

    /**
     * Checks if the given command is changed in any of the profiles.
     *
     * @param command The XBee AT command to check.
     *
     * @return {@code true} if the command is changed at some profile, {@code false} otherwise.
     */
    private boolean isSettingChanged(String command) {
        for (ConfigurationProfile profile : profiles) {
            for (XBeeProfileSetting setting : profile.getProfile().getATSettings())
                if (setting.getATCommand().equalsIgnoreCase(command))
                    return true;
        }
        return false;
    }

    /**
     * Checks if all the target devices of the profiles are prepared to be updated.
     *
     * @param command The XBee AT command to check.
     *
     * @return {@code true} if the number of prepared devices matches the number of target devices,
     *         {@code false} otherwise.
     */
    private boolean isSettingAppliedCorrectly(String command) {

        List<NetworkDevice> targets = new ArrayList<>();

        for (ConfigurationProfile profile : profiles) {
            List<NetworkDevice> profileTargets = profile.getTargetDevices();
            for (NetworkDevice device : profileTargets) {
                if (!targets.contains(device))
                    targets.add(device);
            }
        }

        // The command is not used here: the result depends only on whether the number of prepared
        // devices matches the number of distinct targets across all profiles.
        if (preparedDevices.size() == targets.size())
            return true;
        
        return false;
    }

    /**
     * Orders the list of routes by number of devices in ascending order.
     */
    private void orderRoutesInAscendingOrder() {
        AppLogger.logDebug("Ordering routes in ascending order.", getClass());
        // Routes with the same number of hops keep their relative order, because the sort is
        // stable.
        Collections.sort(routes, new Comparator<NetworkRoute>() {
            @Override
            public int compare(NetworkRoute r1, NetworkRoute r2) {
                if (r1.getDevicesInRoute().size() < r2.getDevicesInRoute().size())
        return -1;
                if (r1.getDevicesInRoute().size() > r2.getDevicesInRoute().size())
        return 1;
                return 0;
            }
        });
    }

    /**
     * Discovers if all the needed routes for the process are up to date.<p>
     * When a route to a certain device is up to date, this means that:</p>
     * <ol>
     * <li>All devices have the appropriate route to route the data packet to the other device.</li>
     * <li>The route directly contains the last hop to the given device.</li>
     * <li>The route does not reach any other device using any other route.</li>
     * </ol>
     * @return {@code true} if all routes are up to date, {@code false} otherwise.
     */
    private boolean verifyTargetRoutesAreUpToDate() {
        RouteDiscoverer discoverer = new RouteDiscoverer();

        if (NetworkUtils.isS2B(localDevice)) {
            // Ensure we have routes to all the target devices.
            AppLogger.logDebug("Obtaining all routes.", getClass());
            for (NetworkDevice remote : targetDevices)
                discoverer.determineRouteToDevice(remote);
        }

        // Verify that the routes are not obsolete or invalid.
        AppLogger.logDebug("Verifying all routes are valid.", getClass());

        // Variable to check all devices except end devices.
        List<NetworkDevice> nonEndDevices = new ArrayList<>();

        for (NetworkDevice target : targetDevices) {
            if (target.getRole().getDeviceType() != XBeeDeviceType.END_DEVICE) {
                nonEndDevices.add(target);
            }
        }
        routes = XBNAAddon.getNetworkRoutes();
        NetworkDevice localNetworkDevice = XBNAAddon.getLocalNetworkDevice();

        // The local device gets an empty route entry if it has none, so the route count covers it.
        // That entry is then skipped in the loop below.
        if (NetworkUtils.getRouteForDevice(localNetworkDevice) == null) {
            routes.add(new NetworkRoute(localNetworkDevice, new ArrayList<>()));
        }

        List<NetworkDevice> devicesToRequery = new ArrayList<>();

        // Devices without a route are only queued for requery when there are fewer routes than
        // non-end targets. With equal counts, a missing route goes unnoticed here.
        if (routes.size() < nonEndDevices.size())
            for (NetworkDevice device : nonEndDevices)
                if (!NetworkUtils.routeExistsForDevice(device))
                    devicesToRequery.add(device);

        // Routes are sorted shortest first, so shorter routes are classified before the longer
        // routes that may pass through them.
        orderRoutesInAscendingOrder();

        // Verify that all paths are to/from valid, connected devices.
        NetworkDevice routedDevice = null;
        for (NetworkRoute route : routes) {

            routedDevice = route.getTargetDevice();
            List<NetworkDevice> hops = route.getDevicesInRoute();
            // Check if device available.
            if (!targetDevices.contains(routedDevice) || routedDevice == localNetworkDevice || devicesToRequery.contains(routedDevice))
                continue;
            // Requery routes that are empty or contain the target device itself.
            if (hops.size() == 0 || hops.contains(routedDevice)) {
                devicesToRequery.add(routedDevice);
                continue;
            }

            // Check for only local device available on route.
            if (hops.size() == 1 && hops.get(0).getMacAddress().equals(localNetworkDevice.getMacAddress()))
                continue;

            // Check for inconsistent routes.
            for (NetworkRoute shorterRoute : routes) {
                if (shorterRoute.equals(route))
                    continue;
                List<NetworkDevice> shorterRouteHops = shorterRoute.getDevicesInRoute();
                // Two routes are inconsistent when each passes through the other's target, which
                // would form a loop, so both targets are requeried.
                if (shorterRouteHops.contains(routedDevice) && hops.contains(shorterRoute.getTargetDevice())) {
                    if (!devicesToRequery.contains(routedDevice))
                        devicesToRequery.add(routedDevice);
                    if (!devicesToRequery.contains(shorterRoute.getTargetDevice()))
                        devicesToRequery.add(shorterRoute.getTargetDevice());
                }
            }
            // Check that all hops already have routes.
            if (!devicesToRequery.contains(routedDevice))
                for (NetworkDevice hop : hops)
                    if (!nonEndDevices.contains(hop) || devicesToRequery.contains(hop)) {
                        devicesToRequery.add(routedDevice);
                        break;
                    }
        }
        if (devicesToRequery.size() > 0) {
            AppLogger.logDebug("Regenerating obsolete routes.", getClass());
            for (NetworkDevice invalid : devicesToRequery)
                if (!discoverer.determineRouteToDevice(invalid)) {
                    // The failing device is remembered so that the routes error message can name
                    // its MAC address. Only the first device that cannot be resolved is recorded.
                    temporaryTargetDevice = invalid;
                    return false;
                }
            return true;
        }
        // All available routes are up-to-date.
        return true;
    }

    /**
     * Generates the list programming tasks to run.
     *
     * @return {@code true} if all tasks are generated correctly, {@code false} otherwise.
     */
    private boolean generateProgrammingTasks() {
        AppLogger.logDebug("Generating the programming tasks.", getClass());

        tasks.clear();
        taskIndex = 0;

        // One task is created per prepared device per profile that targets it, so a device
        // targeted by two profiles gets two tasks. Prepared devices not targeted by any profile
        // get none.
        for (ConfigurationProfile profile : profiles) {
            List<NetworkDevice> profileTargetDevices = profile.getTargetDevices();

            for (NetworkDevice preparedDevice : preparedDevices) {
                if (profileTargetDevices.contains(preparedDevice)) {
                    try {
                        ProgrammingTask newTask = new ProgrammingTask(preparedDevice, profile, XBNAAddon.getEclipseContext());
                        tasks.add(newTask);
                    } catch (ParsingException e) {
                        AppLogger.logError(e.getMessage(), e, getClass());
                        lastException = e;
                        // The first parse failure aborts generation, and tasks created so far stay
                        // in the list. The preparation service reports lastException and then
                        // clears it.
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
    * Prioritizes the programming tasks based on a set of rules.
    */
    private void prioritizeTasks() {
        AppLogger.logDebug("Prioritizing programming tasks.", getClass());
        Collections.sort(tasks, new Comparator<ProgrammingTask>() {

            @Override
            public int compare(ProgrammingTask task1, ProgrammingTask task2) {
                /* The local device is updated last. */
                if (task1.getNetworkDevice().isLocalDevice())
                    return 1;
                if (task2.getNetworkDevice().isLocalDevice())
                    return -1;

                NetworkDevice device1 = task1.getNetworkDevice();
                NetworkDevice device2 = task2.getNetworkDevice();
                XBeeDeviceType role1 = device1.getDeviceType();
                XBeeDeviceType role2 = device2.getDeviceType();

                /* End devices are updated before the other devices. */
                if (role1 == XBeeDeviceType.END_DEVICE && role2 != XBeeDeviceType.END_DEVICE)
                    return -1;
                if (role2 == XBeeDeviceType.END_DEVICE && role1 != XBeeDeviceType.END_DEVICE)
                    return 1;

                /* In a secure update, the order between routers and the coordinator depends on the coordinator route. */
                if (applySecureUpdate) {
                    /* The coordinator is updated after the routers, unless the router is in the coordinator route. */
                    if (role1 == XBeeDeviceType.ROUTER && role2 == XBeeDeviceType.COORDINATOR) {
                        /* Second device is the coordinator. Put it after on the routes list. */
                        /*
                         * Check if the route of the coordinator contains task.getDevice(), if so the coordinator
                         * will be update it before task.getDevice().
                         */
                        if (coordinatorRoute == null || !coordinatorRoute.getDevicesInRoute().contains(device1))
                            return -1;
                        else
                            return 1;
                    } else if (role1 == XBeeDeviceType.COORDINATOR && role2 == XBeeDeviceType.ROUTER) {
                        if (coordinatorRoute == null || !coordinatorRoute.getDevicesInRoute().contains(device2))
                            return 1;
                        else
                            return -1;
                    }
                }
                /* Otherwise, the coordinator is updated after the routers. */
                else {
                    if (role1 == XBeeDeviceType.ROUTER && role2 == XBeeDeviceType.COORDINATOR)
                        return -1;
                    if (role2 == XBeeDeviceType.ROUTER && role1 == XBeeDeviceType.COORDINATOR)
                        return 1;
                }

                // Without a secure update, routers with fewer non-end-device connections go first.
                // Example: 1 link goes before 3 links.
                if (role1 == XBeeDeviceType.ROUTER && role2 == XBeeDeviceType.ROUTER) {
                    if (!applySecureUpdate) {
                        /* Order according to number of connections. */
                        int r1Connections = 0;
                        for (Connection connection : task1.getNetworkDevice().getNode().getConnectedTo()) {
                            if (connection.getSource().getDeviceRole() != XBeeDeviceType.END_DEVICE)
                                r1Connections += 1;
                        }
                        int r2Connections = 0;
                        for (Connection connection : task2.getNetworkDevice().getNode().getConnectedTo()) {
                            if (connection.getSource().getDeviceRole() != XBeeDeviceType.END_DEVICE)
                                r2Connections += 1;
                        }
                        if (r1Connections < r2Connections)
                            return -1;
                        else if (r1Connections > r2Connections)
                            return 1;
                        else
                            return 0;
                    } else {
                        /*
                         * Check if the route of device1 contains device2 or viceversa. The device whose route
                         * goes through the other one shall go first.
                         */

                        // A device without a known route counts as having an empty one.
                        List<NetworkDevice> task1Route = NetworkUtils.routeExistsForDevice(device1)
                                ? NetworkUtils.getRouteForDevice(device1).getDevicesInRoute() : new ArrayList<>();
                        List<NetworkDevice> task2Route = NetworkUtils.routeExistsForDevice(device2)
                                ? NetworkUtils.getRouteForDevice(device2).getDevicesInRoute() : new ArrayList<>();
                        boolean task2RouteContainsDevice1 = task2Route.contains(device1);
                        boolean task1RouteContainsDevice2 = task1Route.contains(device2);

                        if (task2RouteContainsDevice1 && !task1RouteContainsDevice2) {
                            return 1;
                        } else if (!task2RouteContainsDevice1 && task1RouteContainsDevice2) {
                            return -1;
                        } else if (NetworkUtils.isZigBeeBased(localDevice)) {

                            // When neither route orders the pair in a ZigBee network, both devices
                            // are recorded as lacking a manual route. The recorded devices are
                            // later shown as auto-temp devices.
                            if (!devicesWithoutManualRoutesTemp.contains(device1))
                                devicesWithoutManualRoutesTemp.add(device1);
                            if (!devicesWithoutManualRoutesTemp.contains(device2))
                                devicesWithoutManualRoutesTemp.add(device2);

                        }
                        /* Local Zigbee network */
                        if (NetworkUtils.isZigBeeBased(localDevice) && coordinatorRoute != null) {

                            // The device in the coordinator route goes after the other one.

                            boolean coordRouteContainsDevice1 = coordinatorRoute.getDevicesInRoute().contains(device1);

                            boolean coordRouteContainsDevice2 = coordinatorRoute.getDevicesInRoute().contains(device2);

                            // A router that lies on the coordinator route is updated after one
                            // that does not.
                            if (coordRouteContainsDevice1 && !coordRouteContainsDevice2) {
                                return 1;
                            } else if (!coordRouteContainsDevice1 && coordRouteContainsDevice2) {
                                return -1;
                            }

                            if (!devicesWithoutManualRoutesTemp.contains(device1))
                                devicesWithoutManualRoutesTemp.add(device1);
                            if (!devicesWithoutManualRoutesTemp.contains(device2))
                                devicesWithoutManualRoutesTemp.add(device2);

                        }
                        /* Longer routes go first, then devices with fewer route connections. */
                        if (task1Route.size() > task2Route.size())
                            return -1;
                        if (task1Route.size() < task2Route.size())
                            return 1;

                        int r1Connections = NetworkUtils.getDeviceRouteConnections(device1).size();
                        int r2Connections = NetworkUtils.getDeviceRouteConnections(device2).size();
                        if (r1Connections < r2Connections)
                            return -1;
                        else if (r1Connections > r2Connections)
                            return 1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Executes the next programming task in the list.
     */
    private void executeNextProgrammingTask() {

        // A pause takes effect between tasks: the current task finishes and the next one is not
        // started. Resume starts again from taskIndex.
        if (paused)
            return;

        // Assumes taskIndex is within range; an empty task list throws here on start.
        final ProgrammingTask programmingTask = tasks.get(taskIndex);

        Task<?> task = programmingTask.getTask();

        // Success and failure both move to the next task, so one failing device does not stop the
        // batch. The run still ends with finishProgrammingProcess(true).
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override public void handle(WorkerStateEvent t) {
                isRunning = false;
                programmingTask.setUpdateSuccess();
                taskIndex++;

                if (taskIndex < tasks.size())
                    executeNextProgrammingTask();
                else
                    finishProgrammingProcess(true);
            }
        });

        task.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override public void handle(WorkerStateEvent t) {

                isRunning = false;
                programmingTask.setUpdateError(t.getSource().getException().getMessage());
                taskIndex++;

                if (taskIndex < tasks.size())
                    executeNextProgrammingTask();
                else
                    finishProgrammingProcess(true);
            }
        });
        new Thread(programmingTask.getTask()).start();

        // Set after starting the thread, so a task that completes very quickly could clear
        // isRunning before this line sets it again.
        isRunning = true;
    }

    /**
     * Finishes the programming process.
     *
     * @param success {@code true} if the process completed successfully. {@code false} otherwise.
     */
    private void finishProgrammingProcess(boolean success) {
        eventBroker.send("PROGRAMMING_FINISHED", null);
        if (!success) {
            startDiscovery();
        } else {

            // Get the progress and failure numbers.
            int success_num = 0;
            int error_num = 0;
            // Any status other than SUCCESS counts as an error in the summary.
            for (ProgrammingTask progTask: tasks) {
                if (progTask.getNetworkDevice().getStatus() == ProgrammingStatus.SUCCESS)
                    success_num ++;
                else
                    error_num ++;
            }

            ButtonType continueButton = new ButtonType(XBNAAddon.getBundle().getString("prog.summary.continue_scan"));
            ButtonType closeButton = new ButtonType(XBNAAddon.getBundle().getString("general.close"));
            Optional<ButtonType> response = XBNAAddon.openDialog(XBNAAddon.getBundle().getString("prog.summary_title"),
                    MessageFormat.format(XBNAAddon.getBundle().getString("prog.summary_message"), success_num, error_num, TimeUtils.formatTime((System.currentTimeMillis() - startProgrammingTime)/1000, true)),
                    Alert.AlertType.INFORMATION, XBNAAddon.getMainStage(), continueButton, closeButton);

            if (response.isPresent() && response.get() == continueButton) {
                startDiscovery();
            } else {
                XBNAAddon.updateNetworkAction(new ScanNetworkAction());
                eventBroker.send("DISCOVERY_FINISHED", null);
            }
        }
    }

    private void startDiscovery() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        // Rediscovery keeps the already discovered devices instead of clearing them.
        parameters.put("CLEAR_DEVICES", false);
        eventBroker.send("START_DISCOVERY", parameters);
    }
}
