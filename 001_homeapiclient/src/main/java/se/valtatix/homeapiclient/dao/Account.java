package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Account implements Serializable {
    private static final long serialVersionUID = -7359885033055500976L;

    protected Account(JSONObject user) throws JSONException{
        JSONObject operatorsObject = user.optJSONObject("operators");
        if (operatorsObject != null) {
            for (Iterator<?> i = operatorsObject.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                Operator.OperatorType opertype = Operator.OperatorType.fromString(key);
                if (opertype != Operator.OperatorType.UNSUPPORTED) {
                    mOperatorMap.put(opertype, new Operator(operatorsObject.getJSONObject(key)));
                }
            }
        }

        mAnumber = user.getString("anumber");

        if (user.has("mobileextension")) {
            mMobileExtension = new MobileExtension(user.getJSONObject("mobileextension"));
        } else {
            mMobileExtension = null;
        }

        if (user.has("mexausers")) {
            final JSONArray mexausers = user.getJSONArray("mexausers");
            for (int i = 0; i < mexausers.length(); ++i) {
                mMexaUsers.add(new MEXAUser(mexausers.getJSONObject(i)));
            }
        }
    }

    public Operator getOperator(Operator.OperatorType type) {
        return mOperatorMap.get(type);
    }

    public String getAnumber() {
        return mAnumber;
    }

    public MobileExtension getMobileExtension() {
        return mMobileExtension;
    }

    public List<MEXAUser> getMEXAUsers() {
        return Collections.unmodifiableList(mMexaUsers);
    }

    public static final class MobileExtension implements Serializable {
        private static final long serialVersionUID = -3283081702802469028L;

        public MobileExtension(JSONObject mobileextension) throws JSONException {
            extension = mobileextension.getString("extension");
            dialdelay = mobileextension.getInt("dialdelay");

            if ("active".equals(mobileextension.getString("state")))
                state = State.ACTIVE;
            else
                state = State.INACTIVE;
        }

        public String getExtension() {
            return extension;
        }

        public int getDialDelay() {
            return dialdelay;
        }

        public enum State { ACTIVE, INACTIVE}
        public State getState() {
            return state;
        }

        private String extension;
        private int dialdelay;
        private State state;
    }

    public final static class MEXAUser implements Serializable {
        private static final long serialVersionUID = -1225196747911408055L;

        private MEXAUser(JSONObject mexauser) throws JSONException {
            accessnumber = mexauser.getString("accessnumber");
            password = mexauser.getString("password");
        }

        public String getAccessNumber() {
            return accessnumber;
        }

        public String getPassword() {
            return password;
        }

        private final String accessnumber;
        private final String password;
    }


    private final HashMap<Operator.OperatorType, Operator> mOperatorMap = new HashMap<>();
    private final String mAnumber;
    private final MobileExtension mMobileExtension;
    private final ArrayList<MEXAUser> mMexaUsers = new ArrayList<>();
}
