/*
 * Command-line demo of the single-user client: it connects to the given host and port, logs in
 * with the given username and password, prints the account's a-number and one line for each
 * profile, then sends one SMS and prints whether it was sent. A failed login ends the program
 * before any further request is made.
 */
import java.util.List;

import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.SingleHttpHomeClient;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.SMS;

/**
 * An example of the library: logs in, prints the account's a-number and profiles, sends an SMS.
 * Arguments: host port username password
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Exit status 2 means a wrong argument count and 1 means a refused login, so a calling
        // script can tell the two apart.
        if (args.length != 4) {
            System.err.println("usage: Example host port username password");
            System.exit(2);
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric port, which ends main
        // with that exception.
        SingleHttpHomeClient client = new SingleHttpHomeClient(args[0], Integer.parseInt(args[1]), false);
        HomeUser user = client.createHomeUser(args[2], args[3]);
        if (!user.login()) {
            System.err.println("Login failed for user '" + args[2] + "'");
            System.exit(1);
        }

        System.out.println("a-number: " + user.getAccount().getAnumber());
        List<Profile> profiles = user.getProfiles();
        for (Profile profile : profiles) {
            System.out.println("profile " + profile.getPlusid() + ": " + profile.getDescription()
                    + ", active: " + profile.isActive());
        }
        System.out.println("SMS sent: " + user.sendSms(new SMS("0701234567", "Hello from the example")));
    }
}
