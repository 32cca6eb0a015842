// The account console application is not part of this server: this placeholder stands for its script.
