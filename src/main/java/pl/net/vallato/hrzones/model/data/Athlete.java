package pl.net.vallato.hrzones.model.data;

import java.io.Serializable;

public class Athlete implements Serializable {

    private String      name;
    private int         age;
    private int         maxHr;
    private int         restHr;
    private double      weight;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxHr() {
        return maxHr;
    }

    public void setMaxHr(int maxHr) {
        this.maxHr = maxHr;
    }

    public int getRestHr() {
        return restHr;
    }

    public void setRestHr(int restHr) {
        this.restHr = restHr;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * Only the heart rate values are set. name stays null, and age and weight stay 0.
     */
    public Athlete(int maxHr, int restHr) {
        this.maxHr = maxHr;
        this.restHr = restHr;
    }

    /**
     * Every field keeps its default: a null name and zeros.
     */
    public Athlete() { }
}
