// Stand-in for Create Big Cannons' IAutocannonBlockEntity: a block of an autocannon's bore.
package rbasamoyai.createbigcannons.cannons.autocannon;

import rbasamoyai.createbigcannons.cannons.ItemCannonBehavior;

public interface IAutocannonBlockEntity {
    ItemCannonBehavior cannonBehavior();
}
