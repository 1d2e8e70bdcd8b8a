// Stand-in for Create Big Cannons' IBigCannonBlockEntity: a block of a big cannon's bore.
package rbasamoyai.createbigcannons.cannons.big_cannons;

public interface IBigCannonBlockEntity {
    BigCannonBehavior cannonBehavior();
}
