/*
 * Request body carrying one values model, plus the session id; initWithArgs fills the model's
 * eight fields from a list.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import java.util.ArrayList;

import ru.dalvanix.improve_my_life.Classes.Model.LifeCircleValuesModel;

public class InitBalanceRequest extends SessionRequest {
    public LifeCircleValuesModel balance;
    /**
     * Copies list positions 0 to 7 into value1 to value8 in that order, so values must hold at
     * least eight entries; a shorter list throws IndexOutOfBoundsException and any entries past
     * the eighth are ignored.
     */
    public void initWithArgs(ArrayList<Integer> values) {
        balance = new LifeCircleValuesModel();
        balance.value1 = values.get(0);
        balance.value2 = values.get(1);
        balance.value3 = values.get(2);
        balance.value4 = values.get(3);
        balance.value5 = values.get(4);
        balance.value6 = values.get(5);
        balance.value7 = values.get(6);
        balance.value8 = values.get(7);
    }
}
