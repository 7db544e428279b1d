package ru.privotix.creeps;

/** Награда, растущая со временем: base плюс perMinute за каждую минуту матча. */
public record ScalingReward(int base, int perMinute) {

    public int at(long elapsedMinutes) {
        // Example: base 10, perMinute 3, after 4 minutes gives 22.
        return base + (int) (perMinute * elapsedMinutes);
    }
}
